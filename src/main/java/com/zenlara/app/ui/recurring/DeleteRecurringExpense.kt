/*
 * Deletes one recurring expense, clears the selection and edit state, shows a deletion toast, then
 * hands every shared state holder to refreshRecurringExpenses. Any ordinary failure is logged and
 * becomes a user-facing error message rather than propagating.
 */
package com.zenlara.app.ui.recurring

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast

import java.time.YearMonth
import java.util.concurrent.CancellationException

internal suspend fun deleteRecurringExpense(
    item: RecurringExpense,
    context: Context,
    repository: RecurringExpenseRepository,
    selectedId: MutableState<String?>,
    editingId: MutableState<String?>,
    userId: String?,
    contextoCobros: Context,
    accountRepository: AccountRepository,
    items: MutableState<List<RecurringExpense>>,
    ultimosCobros: MutableState<Map<String, YearMonth>>,
    accounts: MutableState<List<Account>>,
    recordedAmounts: MutableState<Map<String, Map<YearMonth, Double>>>,
    error: MutableState<String?>
) {
    try {
        // An item with a null id is never sent to the repository, yet the state reset, toast and
        // refresh below still run.
        item.id?.let { repository.delete(it) }
        selectedId.value = null
        editingId.value = null
        MoneyLogToast.deleted(context)
        // The refresh sits inside the try, so a refresh failure also sets the error message even
        // after a successful delete.
        refreshRecurringExpenses(
            repository,
            userId,
            contextoCobros,
            accountRepository,
            items,
            ultimosCobros,
            accounts,
            recordedAmounts
        )
    } catch (cause: CancellationException) {
        // Cancellation is rethrown first so the coroutine still cancels; the broader Exception
        // catch would otherwise swallow it.
        throw cause
    } catch (cause: Exception) {
        Log.e("MoneyLog", "No se pudo eliminar", LogSafe.of(cause))
        error.value = "No se pudo eliminar."
    }
}
