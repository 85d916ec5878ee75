/*
 * Records an outstanding balance, with an optional date, on one recurring expense by id. It then
 * clears the selected expense, shows a saved toast and reloads the list states. Cancellation is
 * rethrown, and other exceptions are logged and reported through errorState.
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

// Guarda el saldo pendiente del gasto y refresca la lista.
internal suspend fun saveOutstandingBalance(
    repository: RecurringExpenseRepository,
    id: String,
    balance: Double,
    context: Context,
    outstandingDateState: MutableState<String>,
    outstandingForState: MutableState<RecurringExpense?>,
    // Necesarios para refrescar la lista tras guardar
    userId: String,
    contextoCobros: Context,
    accountRepository: AccountRepository,
    itemsState: MutableState<List<RecurringExpense>>,
    ultimosCobrosState: MutableState<Map<String, YearMonth>>,
    accountsState: MutableState<List<Account>>,
    recordedAmountsState: MutableState<Map<String, Map<YearMonth, Double>>>,
    errorState: MutableState<String?>,
) {
    try {
        // A blank date is passed as null. errorState is not cleared on success, only set on
        // failure.
        repository.setOutstanding(id, balance, outstandingDateState.value.takeIf { it.isNotBlank() })
        // Cleared only after the write succeeds, so a failed save keeps the expense selected.
        outstandingForState.value = null
        MoneyLogToast.saved(context)
        refreshRecurringExpenses(
            repository = repository,
            userId = userId,
            context = contextoCobros,
            accountRepository = accountRepository,
            itemsState = itemsState,
            ultimosCobrosState = ultimosCobrosState,
            accountsState = accountsState,
            recordedAmountsState = recordedAmountsState,
        )
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a save error.
        throw exception
    } catch (exception: Exception) {
        Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(exception))
        errorState.value = "No se pudo guardar."
    }
}
