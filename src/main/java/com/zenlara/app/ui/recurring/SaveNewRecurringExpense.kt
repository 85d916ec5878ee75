/*
 * Saves a new recurring expense built from the add form's Compose state, optionally attaches an
 * outstanding balance to it, then resets the form and reloads the list. The repository insert must
 * finish first, because the new record's id is found afterwards by querying all of the user's
 * expenses. Form fields are reset only after every write succeeds. Cancellation is rethrown, and
 * any other exception becomes a logged error plus a message in errorState.
 */
package com.zenlara.app.ui.recurring

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.YearMonth
import java.util.concurrent.CancellationException

/**
 * When partidoOk is true, quincenas must be non-null, or the quincenaDay step throws and the user
 * sees the generic save error.
 */
internal suspend fun saveNewRecurringExpense(
    repository: RecurringExpenseRepository,
    partidoOk: Boolean,
    quincenas: Pair<Int, Int>?,
    userId: String,
    amt: Double,
    dayOfMonth: Int,
    context: Context,
    errorState: MutableState<String?>,
    nameState: MutableState<String>,
    selectedAccountIdState: MutableState<String?>,
    chargeDayTypeState: MutableState<String?>,
    newCategoryIdState: MutableState<String?>,
    reminderEnabledState: MutableState<Boolean>,
    reminderDaysBeforeState: MutableState<Int>,
    isVariableState: MutableState<Boolean>,
    newEveryMonthsState: MutableState<Int>,
    newFixedMonthState: MutableState<Int?>,
    newKeywordState: MutableState<String>,
    newOutstandingDigitsState: MutableState<String>,
    newOutstandingDateState: MutableState<String>,
    amountDigitsState: MutableState<String>,
    dayState: MutableState<String>,
    showAddFormState: MutableState<Boolean>,
    // Necesarios para refrescar la lista tras guardar
    contextoCobros: Context,
    accountRepository: AccountRepository,
    itemsState: MutableState<List<RecurringExpense>>,
    ultimosCobrosState: MutableState<Map<String, YearMonth>>,
    accountsState: MutableState<List<Account>>,
    recordedAmountsState: MutableState<Map<String, Map<YearMonth, Double>>>,
) {
    try {
        // Clears any earlier error so a retry starts clean.
        errorState.value = null
        // For a split charge the day type is dropped and the quincena day is the pair's second
        // value, e.g. quincenas (15, 30) gives quincenaDay 30 and a null chargeDayType.
        val chargeDayType = if (partidoOk) null else chargeDayTypeState.value
        val quincenaDay = if (partidoOk) quincenas!!.second else null
        // The reminder offset is stored only when reminders are on, and a blank keyword is stored
        // as null. fixedMonth is kept only for multi-month cycles: everyMonths 1 drops it, while
        // everyMonths 3 keeps it.
        val recurring = RecurringExpense(
            userId = userId,
            name = nameState.value.trim(),
            amount = amt,
            dayOfMonth = dayOfMonth,
            categoryId = newCategoryIdState.value,
            accountId = selectedAccountIdState.value,
            secondDayOfMonth = quincenaDay,
            chargeDayType = chargeDayType,
            reminderEnabled = reminderEnabledState.value,
            reminderDaysBefore = if (reminderEnabledState.value) reminderDaysBeforeState.value else null,
            isVariable = isVariableState.value,
            matchKeyword = newKeywordState.value.trim().ifEmpty { null },
            everyMonths = newEveryMonthsState.value,
            fixedMonth = if (newEveryMonthsState.value > 1) newFixedMonthState.value else null,
        )
        repository.add(recurring)
        // Si capturó un saldo pendiente al agregar, queda fijado como pendiente.
        // El gasto recién guardado se busca por nombre y día.
        val pending = MoneyLogAmountFormat.toDoubleOrNull(newOutstandingDigitsState.value)
        // Empty or unparsable digits and amounts of zero or less leave no balance.
        if (pending != null && pending > 0) {
            // The first expense with the same name (ignoring case) and day wins, so duplicates
            // with equal name and day may receive the balance on an older record.
            val savedId = repository.getAll(userId)
                .firstOrNull { it.name.equals(nameState.value.trim(), ignoreCase = true) && it.dayOfMonth == dayOfMonth }
                ?.id
            // If nothing matches, the balance is skipped without an error.
            if (savedId != null) {
                repository.setOutstanding(savedId, pending, newOutstandingDateState.value.takeIf { it.isNotBlank() })
            }
        }
        // The form is reset to defaults only after a successful save, so on failure the user's
        // input stays for a retry.
        newOutstandingDigitsState.value = ""
        newOutstandingDateState.value = ""
        nameState.value = ""
        amountDigitsState.value = ""
        dayState.value = ""
        selectedAccountIdState.value = null
        newCategoryIdState.value = null
        chargeDayTypeState.value = null
        reminderEnabledState.value = true
        reminderDaysBeforeState.value = 0
        isVariableState.value = false
        newEveryMonthsState.value = 1
        newFixedMonthState.value = null
        newKeywordState.value = ""
        // Closes the add form once it has been cleared.
        showAddFormState.value = false
        MoneyLogToast.saved(context)
        // Reloads items, accounts and recorded amounts so the new expense and its balance appear.
        refreshRecurringExpenses(
            repository = repository,
            userId = userId,
            context = contextoCobros,
            accountRepository = accountRepository,
            itemsState = itemsState,
            ultimosCobrosState = ultimosCobrosState,
            accountsState = accountsState,
            recordedAmountsState = recordedAmountsState,
        )
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a failed save.
        throw exception
    } catch (exception: Exception) {
        Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(exception))
        // This is the message the screen shows. The form keeps its values.
        errorState.value = "No se pudo guardar."
    }
}
