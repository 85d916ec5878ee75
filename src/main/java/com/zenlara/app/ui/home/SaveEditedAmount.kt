/*
 * Stores an edited amount through the repository, then closes the editor, shows a saved toast,
 * reloads the day's data into the shared state holders and notifies the caller. Any failure other
 * than cancellation is logged and written to the error state.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.LocalDate
import java.util.concurrent.CancellationException

/** Guarda el nuevo importe de un gasto, cierra la edición y refresca los datos
 *  del día; si falla, registra el error y lo muestra. */
internal suspend fun saveEditedAmount(
    repository: ExpenseRepository,
    id: String,
    amount: Double,
    context: Context,
    onChanged: () -> Unit,
    editingId: MutableState<String?>,
    userId: String,
    cuentasDelAmbito: Set<String>,
    date: LocalDate,
    accountId: String?,
    transactions: MutableState<List<Expense>>,
    accounts: MutableState<List<Account>>,
    categoryNames: MutableState<Map<String, String>>,
    accountBalances: MutableState<Map<String, Double>>,
    globalBalance: MutableState<Double>,
    recurringHere: MutableState<List<RecurringExpense>>,
    error: MutableState<String?>,
) {
    try {
        // If this throws, editingId keeps its value, so the editor stays open for another try.
        repository.updateAmount(id, amount)
        editingId.value = null
        MoneyLogToast.saved(context)
        // Refresh runs before onChanged, so the caller is told only after these state holders hold
        // the reloaded data.
        refresh(
            repository, userId, cuentasDelAmbito, date, accountId,
            transactions, accounts, categoryNames, accountBalances, globalBalance, recurringHere,
        )
        onChanged()
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation working; otherwise the generic catch below would
        // report it as a save error.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(e))
        error.value = "No se pudo guardar."
    }
}
