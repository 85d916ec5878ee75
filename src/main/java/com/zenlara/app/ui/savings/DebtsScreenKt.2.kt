package com.zenlara.app.ui.savings

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.InformalDebtPayment
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Coroutine actions of the debts screen: delete a payment, delete a debt and save a debt edit.
internal fun deletePayment(
    scope: CoroutineScope,
    repository: InformalDebtRepository,
    context: Context,
    userId: String,
    debts: MutableState<List<InformalDebt>>,
    paidByDebtId: MutableState<Map<String, Double>>,
    paymentsByDebtId: MutableState<Map<String, List<InformalDebtPayment>>>,
    debtError: MutableState<String?>,
    debtId: String,
    paymentId: String
) {
    scope.launch {
        try {
            repository.deletePayment(paymentId)
            MoneyLogToast.show(context, "Abono eliminado")
            // Both the totals and this debt's payment list are reloaded, since removing a payment
            // changes the amount paid.
            refreshDebts(repository, userId, debts, paidByDebtId)
            loadPayments(repository, paymentsByDebtId, debtId)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, rather than a cancel being reported
            // as a failed delete.
            throw cause
        } catch (cause: Exception) {
            Log.e("MoneyLog", "No se pudo eliminar el abono", LogSafe.of(cause))
            debtError.value = "No se pudo eliminar el abono."
        }
    }
}

fun deleteDebt(
    scope: CoroutineScope,
    repository: InformalDebtRepository,
    context: Context,
    expandedDebtId: MutableState<String?>,
    editingId: MutableState<String?>,
    userId: String,
    debts: MutableState<List<InformalDebt>>,
    paidByDebtId: MutableState<Map<String, Double>>,
    debtError: MutableState<String?>,
    debt: InformalDebt
) {
    // A debt without an id is ignored without showing any error.
    val debtId = debt.id ?: return
    scope.launch {
        try {
            repository.delete(debtId)
            // The expanded and edited ids are cleared only after the delete succeeds, so no panel
            // stays open on a removed debt.
            expandedDebtId.value = null
            editingId.value = null
            MoneyLogToast.deleted(context)
            refreshDebts(repository, userId, debts, paidByDebtId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Log.e("MoneyLog", "No se pudo eliminar", LogSafe.of(cause))
            debtError.value = "No se pudo eliminar."
        }
    }
}

internal fun saveEdit(
    scope: CoroutineScope,
    editAmount: MutableState<String>,
    editPersonName: MutableState<String>,
    debtError: MutableState<String?>,
    repository: InformalDebtRepository,
    context: Context,
    editDescription: MutableState<String>,
    editDirection: MutableState<String>,
    editDueDate: MutableState<String>,
    editPriority: MutableState<String>,
    editingId: MutableState<String?>,
    userId: String,
    debts: MutableState<List<InformalDebt>>,
    paidByDebtId: MutableState<Map<String, Double>>,
    debt: InformalDebt
) {
    val debtId = debt.id ?: return
    // Input is checked before launching, so invalid values never reach the repository; the amount
    // must parse and be above zero.
    val amount = MoneyLogAmountFormat.toDoubleOrNull(editAmount.value)
    // A missing person name is reported before an invalid amount.
    if (amount == null || amount <= 0.0 || editPersonName.value.isBlank()) {
        debtError.value = if (editPersonName.value.isBlank()) {
            "Escribe con qui\u00e9n es la deuda."
        } else {
            "Escribe el monto de la deuda."
        }
        return
    }
    scope.launch {
        try {
            // A previous error is cleared when the save starts, and a failure sets a new one.
            debtError.value = null
            repository.update(
                debtId,
                editPersonName.value,
                editDescription.value.ifBlank { null },
                amount,
                editDirection.value,
                editDueDate.value.ifBlank { null },
                editPriority.value
            )
            // Edit mode closes only after a successful update, so a failed save keeps the typed
            // values.
            editingId.value = null
            MoneyLogToast.saved(context)
            refreshDebts(repository, userId, debts, paidByDebtId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Log.e("MoneyLog", "No se pudo guardar la deuda", LogSafe.of(cause))
            debtError.value = "No se pudo guardar la deuda."
        }
    }
}
