/*
 * Saves a plan's monthly payment (cuota) for the given id, then shows a toast and reloads all
 * screen state through refresh. Failures are not thrown to the caller. They are logged and written
 * to the error state, with a different message depending on whether the save itself or the later
 * update failed. Cancellation is rethrown in both cases.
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

internal suspend fun savePlanMonthlyPayment(
    repository: AccountRepository,
    id: String,
    cuota: Double,
    context: Context,
    expenseRepository: ExpenseRepository,
    userId: String,
    accounts: MutableState<List<Account>>,
    movimientosPorCuenta: MutableState<Map<String, Pair<Int, Int>>>,
    currentBalances: MutableState<Map<String, Double>>,
    estadosAlCorte: MutableState<Map<String, SaldoAlCorte.Estado>>,
    schedule: MutableState<PaymentSchedule?>,
    myGroups: MutableState<List<JointGroup>>,
    totalRecurringMonthly: MutableState<Double>,
    shares: MutableState<PaydaySlotShares.Shares?>,
    avgPaydayIncome: MutableState<Double>,
    error: MutableState<String?>,
) {
    try {
        // If this throws, neither the toast nor refresh runs, and the outer catch reports that the
        // plan was not saved.
        repository.setPlanMonthlyPayment(id, cuota)
        // Runs only after the save succeeded. A failure in the toast or in refresh is reported
        // with its own message, since the plan is already stored.
        try {
            MoneyLogToast.show(context, "Plan guardado")
            refresh(
                repository,
                expenseRepository,
                userId,
                accounts,
                movimientosPorCuenta,
                currentBalances,
                estadosAlCorte,
                schedule,
                myGroups,
                totalRecurringMonthly,
                shares,
                avgPaydayIncome,
            )
        } catch (e: CancellationException) {
            // Caught before Exception, which would otherwise swallow coroutine cancellation and
            // report an error for work that was only cancelled.
            throw e
        } catch (e: Exception) {
            // Uses the same MoneyLog tag as the outer failure, so both outcomes appear together in
            // the log.
            Log.e("MoneyLog", "Plan guardado, pero no se pudo actualizar la pantalla", LogSafe.of(e))
            error.value = "El plan se guardó, pero no se pudo actualizar la pantalla."
        }
    } catch (e: CancellationException) {
        // Covers cancellation raised during the save call itself.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo guardar el plan", LogSafe.of(e))
        error.value = "No se pudo guardar el plan."
    }
}
