/*
 * Deletes an account as a suspend step and then reloads the screen. Its expenses go first, then
 * the account itself; after that the selection is cleared, a toast is shown, and refresh reloads
 * accounts, balances, schedules, groups and payday figures into the passed Compose states. Any
 * failure other than cancellation is logged and turned into a message in errorState rather than
 * thrown to the caller.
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
import java.util.concurrent.CancellationException

internal class AccountDeleteCoroutine(
    private val expenseRepository: ExpenseRepository,
    private val id: String,
    private val accountRepository: AccountRepository,
    private val context: Context,
    private val selectedIdState: MutableState<String?>,
    private val userId: String,
    private val accountsState: MutableState<List<Account>>,
    private val movimientosPorCuentaState: MutableState<Map<String, Pair<Int, Int>>>,
    private val currentBalancesState: MutableState<Map<String, Double>>,
    private val estadosAlCorteState: MutableState<Map<String, SaldoAlCorte.Estado>>,
    private val scheduleState: MutableState<PaymentSchedule?>,
    private val myGroupsState: MutableState<List<JointGroup>>,
    private val totalRecurringMonthlyState: MutableState<Double>,
    private val sharesState: MutableState<PaydaySlotShares.Shares?>,
    private val avgPaydayIncomeState: MutableState<Double>,
    private val errorState: MutableState<String?>,
) {
    // Deletes the account's expenses first, then the account, and reloads the screen state.
    suspend operator fun invoke() {
        try {
            // If this throws, the account delete, the selection reset, the toast and the refresh
            // are all skipped.
            expenseRepository.deleteAllOfAccount(id)
            accountRepository.delete(id)
            // Reached only after both deletes succeed, so a failed delete leaves the current
            // selection unchanged.
            selectedIdState.value = null
            MoneyLogToast.deleted(context)
            // Runs inside the same try, so a failure while reloading also ends in the "No se pudo
            // eliminar." message.
            refresh(
                accountRepository, expenseRepository, userId,
                accountsState,
                movimientosPorCuentaState,
                currentBalancesState,
                estadosAlCorteState,
                scheduleState,
                myGroupsState,
                totalRecurringMonthlyState,
                sharesState,
                avgPaydayIncomeState,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine can still be cancelled. Without this, the
            // Exception catch below would swallow it and show an error instead.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo eliminar", LogSafe.of(e))
            errorState.value = "No se pudo eliminar."
        }
    }
}
