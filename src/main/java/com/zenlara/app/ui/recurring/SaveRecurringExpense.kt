/*
 * Saves an edited recurring expense by reading the edit form's Compose state and writing it
 * through repository calls, in this order: core fields, outstanding balance, frequency, second
 * charge day and, if changed, category. Only after every write succeeds does it close the editor,
 * show the saved toast and reload the screen data. Any failure stops the remaining calls and is
 * shown through the error state instead of being thrown.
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

internal suspend fun saveRecurringExpense(
    repository: RecurringExpenseRepository,
    id: String,
    amount: Double,
    day: Int,
    partidoOk: Boolean,
    quincenas: Pair<Int, Int>?,
    item: RecurringExpense,
    context: Context,
    error: MutableState<String?>,
    editName: MutableState<String>,
    editChargeDayType: MutableState<String?>,
    editReminderEnabled: MutableState<Boolean>,
    editReminderDaysBefore: MutableState<Int>,
    editIsVariable: MutableState<Boolean>,
    editOutstandingDigits: MutableState<String>,
    editOutstandingDate: MutableState<String>,
    editEveryMonths: MutableState<Int>,
    editFixedMonth: MutableState<Int?>,
    editKeyword: MutableState<String>,
    editCategoryId: MutableState<String?>,
    editingId: MutableState<String?>,
    selectedId: MutableState<String?>,
    userId: String,
    contextoCobros: Context,
    accountRepository: AccountRepository,
    items: MutableState<List<RecurringExpense>>,
    ultimosCobros: MutableState<Map<String, YearMonth>>,
    accounts: MutableState<List<Account>>,
    recordedAmounts: MutableState<Map<String, Map<YearMonth, Double>>>,
) {
    try {
        // Cleared first so that a message from an earlier failed attempt does not stay on screen
        // after a successful save.
        error.value = null
        val name = editName.value
        // For a split charge the day type is stored as null, and the second day is written
        // separately below.
        val chargeDay = if (partidoOk) null else editChargeDayType.value
        val reminderEnabled = editReminderEnabled.value
        // Days-before is sent only while reminders are enabled; otherwise it is null.
        val reminderDaysBefore = if (editReminderEnabled.value) editReminderDaysBefore.value else null
        val variable = editIsVariable.value
        repository.update(
            id,
            name,
            amount,
            day,
            chargeDay,
            reminderEnabled,
            reminderDaysBefore,
            variable,
        )

        // Empty or unparseable digits fall back to 0.0 instead of failing the save.
        val outstandingAmount =
            MoneyLogAmountFormat.toDoubleOrNull(editOutstandingDigits.value) ?: 0.0
        val outstandingDate =
            editOutstandingDate.value.takeIf { it.isNotBlank() }
        repository.setOutstanding(id, outstandingAmount, outstandingDate)

        val everyMonths = editEveryMonths.value
        val fixedMonth = editFixedMonth.value
        val contains = editKeyword.value
        repository.setFrecuencia(id, everyMonths, fixedMonth, contains)

        // Segundo día de cobro: `null` si no es partido.
        val partidoSegundoDia = if (partidoOk) quincenas!!.second else null
        repository.setSegundoDia(id, partidoSegundoDia)

        val newCategoryId = editCategoryId.value
        // Category is written only when it differs from the value the item was loaded with.
        if (newCategoryId != item.categoryId) {
            repository.setCategory(id, newCategoryId)
        }

        // Clearing both ids closes the editor and the selection; this runs only after every write
        // above has succeeded.
        editingId.value = null
        selectedId.value = null
        MoneyLogToast.saved(context)
        refreshRecurringExpenses(repository, userId, contextoCobros, accountRepository, items, ultimosCobros, accounts, recordedAmounts)
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(err))
        error.value = "No se pudo guardar."
    }
}
