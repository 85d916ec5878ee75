/*
 * Deletes an expense and reverses its effect on the account balance, then shows a toast and calls
 * onChanged before onDismiss. On any other failure it logs and sets a message in the error state
 * instead. Cancellation is rethrown so the calling coroutine still stops.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.accounts.YaEnElSaldo
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.LocalDate
import java.util.concurrent.CancellationException

internal suspend fun deleteExpense(
    existing: Expense,
    userId: String,
    date: LocalDate,
    context: Context,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    expenseRepository: ExpenseRepository,
    error: MutableState<String?>,
) {
    try {
        val existingId = existing.id
        // An expense without an id has no stored record to remove, so the delete is skipped, but
        // the balance reversal below still runs.
        if (existingId != null) expenseRepository.delete(existingId)
        // Reverses the deleted expense's effect on the account balance.
        YaEnElSaldo.aplicar(
            accountRepository = AccountRepository(),
            userId = userId,
            accountId = existing.accountId,
            incomeDate = date,
            deltaAjuste = -existing.amount,
        )
        MoneyLogToast.deleted(context)
        onChanged()
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo eliminar", LogSafe.of(e))
        error.value = "No se pudo eliminar."
    }
}
