package com.zenlara.app.ui.savings

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.InformalDebtPayment
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.notifications.parser.TransactionType
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Settles the debt and records the matching expense (owed by me) or income (owed to me).
internal fun markDebtPaid(
    scope: CoroutineScope,
    markingPaidIds: MutableState<Set<String>>,
    debtRepository: InformalDebtRepository,
    expenseRepository: ExpenseRepository,
    userId: String,
    context: Context,
    debts: MutableState<List<InformalDebt>>,
    paidByDebtId: MutableState<Map<String, Double>>,
    debtError: MutableState<String?>,
    debt: InformalDebt,
) {
    // A debt without an id is skipped silently.
    val id = debt.id ?: return
    // The id stays in this set until the coroutine's finally block, so repeated taps while a
    // request runs are ignored, and a retry is allowed once the request fails or finishes.
    if (id in markingPaidIds.value) return
    markingPaidIds.value = markingPaidIds.value + id
    scope.launch {
        try {
            // Any direction other than "owed_by_me" is recorded as income.
            val type = if (debt.direction == "owed_by_me") TransactionType.EXPENSE else TransactionType.INCOME
            debtRepository.markPaid(id, Timestamps.format(Instant.now()))
            expenseRepository.saveManual(debt.amount, type, null, Instant.now(), userId, "debt")
            MoneyLogToast.show(context, "Marcada como pagada")
            refreshDebts(debtRepository, userId, debts, paidByDebtId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the generic handler below does not turn a cancelled
            // scope into an error message.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo marcar como pagada", LogSafe.of(e))
            debtError.value = "No se pudo marcar como pagada."
        } finally {
            markingPaidIds.value = markingPaidIds.value - id
        }
    }
}

/**
 * Adds a partial payment to a debt. A zero, negative or unparseable amount is rejected before any
 * work is launched.
 */
internal fun addPayment(
    scope: CoroutineScope,
    paymentAmountDigits: MutableState<String>,
    debtError: MutableState<String?>,
    debtRepository: InformalDebtRepository,
    context: Context,
    payingId: MutableState<String?>,
    userId: String,
    debts: MutableState<List<InformalDebt>>,
    paidByDebtId: MutableState<Map<String, Double>>,
    paymentsByDebtId: MutableState<Map<String, List<InformalDebtPayment>>>,
    debt: InformalDebt,
) {
    val id = debt.id ?: return
    val amount = MoneyLogAmountFormat.toDoubleOrNull(paymentAmountDigits.value)
    if (amount == null || amount <= 0.0) {
        debtError.value = "Escribe un monto para el abono."
        return
    }
    scope.launch {
        try {
            debtError.value = null
            debtRepository.addPayment(id, amount)
            // The input is cleared only after the repository call succeeds, so a failed call keeps
            // the typed amount for a retry.
            paymentAmountDigits.value = ""
            payingId.value = null
            MoneyLogToast.show(context, "Abono registrado")
            refreshDebts(debtRepository, userId, debts, paidByDebtId)
            loadPayments(debtRepository, paymentsByDebtId, id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo registrar el abono", LogSafe.of(e))
            debtError.value = "No se pudo registrar el abono."
        }
    }
}
