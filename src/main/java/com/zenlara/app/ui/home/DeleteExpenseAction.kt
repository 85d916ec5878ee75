/*
 * Deletes one expense through the repository and then brings the day's screen state back in step
 * with storage, as a suspend function object that takes a coroutine scope. On success it clears
 * the editing id, shows a deletion toast, reloads the day detail into the shared MutableState
 * holders and finally calls onChanged. On any failure other than cancellation it logs and writes a
 * fixed message into the error state.
 */
package com.zenlara.app.ui.home

import android.util.Log
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.LocalDate
import java.util.concurrent.CancellationException

internal class DeleteDayExpenseAction(
    private val expense: Expense,
    private val context: android.content.Context,
    private val onChanged: () -> Unit,
    private val repository: ExpenseRepository,
    private val editingId: androidx.compose.runtime.MutableState<String?>,
    private val userId: String,
    private val cuentasDelAmbito: Set<String>,
    private val date: LocalDate,
    private val accountId: String,
    private val transactions: androidx.compose.runtime.MutableState<List<Expense>>,
    private val accounts: androidx.compose.runtime.MutableState<List<Account>>,
    private val categoryNames: androidx.compose.runtime.MutableState<Map<String, String>>,
    private val accountBalances: androidx.compose.runtime.MutableState<Map<String, Double>>,
    private val globalBalance: androidx.compose.runtime.MutableState<Double>,
    private val recurringHere: androidx.compose.runtime.MutableState<List<RecurringExpense>>,
    private val error: androidx.compose.runtime.MutableState<String>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        try {
            // An expense with a null id skips the repository call, yet the rest of the success
            // path still runs.
            expense.id?.let { id -> repository.delete(id) }
            setEditingId(editingId, null)
            MoneyLogToast.deleted(context)
            refreshDayDetail(
                repository, userId, cuentasDelAmbito, date, accountId, transactions, accounts,
                categoryNames, accountBalances, globalBalance, recurringHere,
            )
            // onChanged runs only after the refresh returns, so a failure inside the refresh
            // reaches the catch below instead.
            onChanged()
        } catch (e: CancellationException) {
            // Cancellation must reach the coroutine machinery.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo eliminar", LogSafe.of(e))
            setError(error, "No se pudo eliminar.")
        }
    }
}
