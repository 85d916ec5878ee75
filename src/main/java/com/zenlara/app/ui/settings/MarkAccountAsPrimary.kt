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

import kotlin.Pair

/**
 * Convierte `id` en la cuenta principal del usuario y refresca el listado.
 */
suspend fun markAccountAsPrimary(
    repository: AccountRepository,
    id: String,
    userId: String,
    context: android.content.Context,
    selectedId: MutableState<String?>,
    editingId: MutableState<String?>,
    expenseRepository: com.zenlara.app.data.repository.ExpenseRepository,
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
        repository.setPrimary(id, userId)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a failure message
        // when the screen goes away.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo marcar como principal", LogSafe.of(e))
        error.value = "No se pudo marcar como principal."
        // When setPrimary fails, nothing below runs: the selection stays open, no toast appears
        // and the list is not reloaded.
        return
    }
    // La recarga también puede fallar; se informa aparte de un fallo al marcar.
    try {
        // Se cierra la selección y el editor; el toast confirma la operación.
        selectedId.value = null
        editingId.value = null
        // The toast appears before the reload, so a reload failure can still set the error after
        // the user saw the confirmation.
        MoneyLogToast.saved(context)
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
        // Cancellation during the reload is rethrown for the same reason as above.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo recargar el listado de cuentas", LogSafe.of(e))
        // The message differs from the setPrimary failure, so the user can tell the change
        // was saved when only the reload failed.
        error.value = "Se marcó como principal, pero no se pudo actualizar el listado."
    }
}
