/*
 * Suspending version of the account assignment that links the supplied account creada to the
 * recurring expense, shows a saved toast, then refreshes the shared state. It must be called from
 * a coroutine, launches nothing itself and leaves all menu state alone.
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
import kotlinx.coroutines.CancellationException

internal suspend fun saveCreatedRecurringAccount(item: RecurringExpense,creada: Account,context: Context,repository: RecurringExpenseRepository,userId: String?,contextoCobros: Context,accountRepository: AccountRepository,items: MutableState<List<RecurringExpense>>,ultimosCobros: MutableState<Map<String, YearMonth>>,accounts: MutableState<List<Account>>,recordedAmounts: MutableState<Map<String, Map<YearMonth, Double>>>,error: MutableState<String?>) {
    try {
                    // With a null item.id nothing is saved, but the toast and refresh still run.
                    item.id?.let { repository.setAccount(it, creada.id) }
                    MoneyLogToast.saved(context)
                    refreshRecurringExpenses(repository, userId, contextoCobros, accountRepository, items, ultimosCobros, accounts, recordedAmounts)
                } catch (expected: CancellationException) {
                    // Cancellation must propagate instead of being reported as a failure.
                    throw expected
                } catch (e: Exception) {
                    // Other exceptions are logged and only recorded in error, and the function
                    // then returns normally, so callers learn of a failure only through that
                    // state.
                    Log.e("MoneyLog", "No se pudo actualizar", LogSafe.of(e))
                    error.value = "No se pudo actualizar."
                }

}
