/*
 * Saves a new account built from form state and values passed in by the caller, and can also make
 * it the primary account. After that it clears the form, hides it, shows a saved toast and reloads
 * account-related state through refresh. Cancellation is rethrown, and any other exception is
 * logged and shown as a message in error. The form is reset only after the repository calls
 * succeed, so a failed add or setPrimary leaves the user's input in place.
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
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.ui.components.MoneyLogToast
import kotlinx.coroutines.CancellationException

/**
 * The numbers and dates come in as arguments. Only name and accountType are read from form state
 * here; the other MutableState parameters are written, either to reset the form or through
 * refresh.
 */
internal suspend fun saveAccount(
    repository: AccountRepository,
    statementDaysBefore: Int?,
    paymentDueDaysBefore: Int?,
    userId: String, balance: Double, limit: Double?, statement: Int?, dueDay: Int?,
    planDate: String?, planAmount: Double?, monthlyFee: Double?,
    groupId: String?, makePrimary: Boolean,
    context: Context,
    error: MutableState<String?>,
    name: MutableState<String>,
    accountType: MutableState<String>,
    wantsStatementReminder: MutableState<Boolean>,
    wantsPaymentDueReminder: MutableState<Boolean>,
    initialBalanceDigits: MutableState<String>,
    creditLimitDigits: MutableState<String>,
    statementDay: MutableState<String>,
    paymentDueDay: MutableState<String>,
    monthlyFeeDigits: MutableState<String>,
    wantsPayoffPlan: MutableState<Boolean>,
    payoffTargetDate: MutableState<String>,
    payoffTargetAmountDigits: MutableState<String>,
    wantsPrimary: MutableState<Boolean>,
    wantsGroupShare: MutableState<Boolean>,
    statementReminderDaysBefore: MutableState<String>,
    paymentDueReminderDaysBefore: MutableState<String>,
    showAddForm: MutableState<Boolean>,
    expenseRepository: ExpenseRepository,
    accounts: MutableState<List<Account>>,
    movimientosPorCuenta: MutableState<Map<String, Pair<Int, Int>>>,
    currentBalances: MutableState<Map<String, Double>>,
    estadosAlCorte: MutableState<Map<String, SaldoAlCorte.Estado>>,
    schedule: MutableState<PaymentSchedule?>,
    myGroups: MutableState<List<JointGroup>>,
    totalRecurringMonthly: MutableState<Double>,
    shares: MutableState<PaydaySlotShares.Shares?>,
    avgPaydayIncome: MutableState<Double>,
) {
    try {
        // Clears any earlier message so that a successful retry no longer shows the old error.
        error.value = null
        // Reminder settings are stored only for accountType "credit". For example, "debit" with
        // wantsStatementReminder true saves statementReminderEnabled=false and
        // statementReminderDaysBefore=null.
        repository.add(
            Account(
            userId = userId,
            name = name.value,
            accountType = accountType.value,
            initialBalance = balance,
            creditLimit = limit,
            statementDay = statement,
            paymentDueDay = dueDay,
            payoffTargetDate = planDate,
            payoffTargetAmount = planAmount,
            monthlyFee = monthlyFee,
            groupId = groupId,
            statementReminderEnabled = accountType.value == "credit" && wantsStatementReminder.value,
            statementReminderDaysBefore =
                if (accountType.value == "credit" && wantsStatementReminder.value) statementDaysBefore else null,
            paymentDueReminderEnabled = accountType.value == "credit" && wantsPaymentDueReminder.value,
            paymentDueReminderDaysBefore =
                if (accountType.value == "credit" && wantsPaymentDueReminder.value) paymentDueDaysBefore else null,
            ),
        ).also {
            // setPrimary runs only when makePrimary is true and the returned account has a
            // non-null id. With a null id, the account is saved but not marked primary, and no
            // error is raised.
            if (makePrimary) it.id?.let { id -> repository.setPrimary(id, userId) }
        }
        // Limpiar el formulario tras guardar y ocultarlo.
        name.value = ""
        initialBalanceDigits.value = ""
        creditLimitDigits.value = ""
        statementDay.value = ""
        paymentDueDay.value = ""
        monthlyFeeDigits.value = ""
        wantsPayoffPlan.value = false
        payoffTargetDate.value = ""
        payoffTargetAmountDigits.value = ""
        wantsPrimary.value = false
        wantsGroupShare.value = false
        wantsStatementReminder.value = false
        statementReminderDaysBefore.value = ""
        wantsPaymentDueReminder.value = false
        paymentDueReminderDaysBefore.value = ""
        showAddForm.value = false
        // The toast appears before refresh. If refresh throws, the catch below still sets the
        // error message, even though the account was already added and the form cleared.
        MoneyLogToast.saved(context)
        // Refresca todos los datos relacionados con cuentas.
        refresh(
            repository, expenseRepository, userId, accounts, movimientosPorCuenta, currentBalances,
            estadosAlCorte, schedule, myGroups, totalRecurringMonthly, shares, avgPaydayIncome,
        )
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a failed
        // save.
        throw e
    } catch (e: Exception) {
        // The exception passes through LogSafe.of before logging, and error gets a fixed message
        // for the UI instead of the exception text.
        Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(e))
        error.value = "No se pudo guardar."
    }
}
