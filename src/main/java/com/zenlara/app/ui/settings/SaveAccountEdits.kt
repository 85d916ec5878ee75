/*
 * Saves an edited account and then reloads the screen data. It writes the basic fields, the card
 * digits and the type through AccountRepository, and credit details only when the edited type is
 * "credit". Only after all writes succeed does it close the editor, show the saved toast and call
 * refresh with the screen's state holders. Form text comes from Compose state, while the
 * statement, due-day and reminder-day values arrive already parsed. Cancellation is rethrown, and
 * any other exception is logged and shown as a message in errorState.
 */
package com.zenlara.app.ui.settings

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.accounts.SaldoAlCorte
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.ui.components.MoneyLogToast
import java.util.concurrent.CancellationException

/**
 * Guarda los cambios del formulario de edición de cuenta y vuelve a cargar los datos de la pantalla.
 */
internal suspend fun saveAccountEdits(
    appContext: Context,
    accountRepository: AccountRepository,
    expenseRepository: ExpenseRepository,
    userId: String,
    account: Account,
    editingId: String,
    newInitialBalance: Double,
    statement: Int?,
    dueDay: Int?,
    statementDaysBefore: Int?,
    paymentDueDaysBefore: Int?,
    errorState: MutableState<String?>,
    editNameState: MutableState<String>,
    editTarjetasState: MutableState<String>,
    editTypeState: MutableState<String>,
    editCreditLimitDigitsState: MutableState<String>,
    editMonthlyFeeDigitsState: MutableState<String>,
    editStatementReminderEnabledState: MutableState<Boolean>,
    editPaymentDueReminderEnabledState: MutableState<Boolean>,
    editMonthlyRateState: MutableState<String>,
    editOverlimitFeeDigitsState: MutableState<String>,
    editingIdState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    accountsState: MutableState<List<Account>>,
    movimientosPorCuentaState: MutableState<Map<String, Pair<Int, Int>>>,
    currentBalancesState: MutableState<Map<String, Double>>,
    estadosAlCorteState: MutableState<Map<String, SaldoAlCorte.Estado>>,
    scheduleState: MutableState<PaymentSchedule?>,
    myGroupsState: MutableState<List<JointGroup>>,
    totalRecurringMonthlyState: MutableState<Double>,
    sharesState: MutableState<PaydaySlotShares.Shares?>,
    avgPaydayIncomeState: MutableState<Double>,
) {
    try {
        // Clears any earlier message first, so a successful retry leaves no stale error on screen.
        errorState.value = null
        accountRepository.updateBasics(editingId, editNameState.value, newInitialBalance)
        // Takes non-overlapping runs of four digits in order, without repeats. For example "1234
        // 12345678-1234" yields ["1234", "5678"], and a lone "123" yields an empty list.
        val digits = Regex("\\d{4}").findAll(editTarjetasState.value).map { it.value }.distinct().toList()
        // List equality also compares order, so the same digits in a different order still trigger
        // a write.
        if (digits != account.cardDigits) accountRepository.setCardDigits(editingId, digits)
        if (editTypeState.value != account.accountType) {
            accountRepository.setType(editingId, editTypeState.value)
        }
        // Uses the edited type, so an account just switched to credit gets its details saved in
        // the same pass.
        if (editTypeState.value == "credit") {
            // A blank or unparseable amount is passed to setCreditDetails as null.
            val creditLimit = MoneyLogAmountFormat.toDoubleOrNull(editCreditLimitDigitsState.value)
            val stmt = statement
            val due = dueDay
            // The payoff target is not part of this form, so the stored date and amount are sent
            // back unchanged.
            val payoffDate = account.payoffTargetDate
            val payoffAmount = account.payoffTargetAmount
            val mf = MoneyLogAmountFormat.toDoubleOrNull(editMonthlyFeeDigitsState.value)
            val stmtEnabled = editStatementReminderEnabledState.value
            val stmtDays = statementDaysBefore
            val dueEnabled = editPaymentDueReminderEnabledState.value
            val dueDaysBefore = paymentDueDaysBefore
            val monthlyRate = editMonthlyRateState.value.toDoubleOrNull()
            val overlimitFee = MoneyLogAmountFormat.toDoubleOrNull(editOverlimitFeeDigitsState.value)
            accountRepository.setCreditDetails(
                editingId, creditLimit, stmt, due, payoffDate, payoffAmount, mf,
                stmtEnabled, stmtDays, dueEnabled, dueDaysBefore, monthlyRate, overlimitFee
            )
        }
        // An exception in any earlier write skips these lines, so the editor stays open with the
        // user's input.
        editingIdState.value = null
        selectedIdState.value = null
        MoneyLogToast.saved(appContext)
        // Runs after the toast, so if refresh throws, the save message has already shown and
        // errorState is still set.
        refresh(
            accountRepository,
            expenseRepository,
            userId,
            accountsState,
            movimientosPorCuentaState,
            currentBalancesState,
            estadosAlCorteState,
            scheduleState,
            myGroupsState,
            totalRecurringMonthlyState,
            sharesState,
            avgPaydayIncomeState
        )
    } catch (e: CancellationException) {
        // Rethrowing lets coroutine cancellation propagate instead of being reported as a failed
        // save.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(e))
        errorState.value = "No se pudo guardar."
    }
}
