/*
 * Reassigns a recurring expense to the chosen account when invoked as a click handler. It closes
 * the row's account menu at once, then launches a coroutine on the given scope that writes the new
 * account, shows a saved toast and calls refresh with the shared state holders so the lists
 * reload. Cancellation is rethrown, while any other exception is logged and shown through the
 * error state.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetRecurringAccountAction(private val scope: CoroutineScope,private val rowAccountMenuExpanded: MutableState<Boolean>,private val item: RecurringExpense,private val context: Context,private val repository: RecurringExpenseRepository,private val account: Account,private val userId: String?,private val contextoCobros: Context,private val accountRepository: AccountRepository,private val items: MutableState<List<RecurringExpense>>,private val ultimosCobros: MutableState<Map<String, YearMonth>>,private val accounts: MutableState<List<Account>>,private val recordedAmounts: MutableState<Map<String, Map<YearMonth, Double>>>,private val error: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        
                            // The menu closes before the coroutine starts, so it shuts even when
                            // the save is slow or fails.
                            rowAccountMenuExpanded.value = false
                            scope.launch {
                                try {
                                    // When item.id is null nothing is written, yet the toast and
                                    // refresh still run.
                                    item.id?.let { repository.setAccount(it, account.id) }
                                    MoneyLogToast.saved(context)
                                    // refresh starts only after setAccount returns, so the
                                    // reloaded lists include the new account; if refresh throws,
                                    // the toast has already been shown.
                                    refreshRecurringExpenses(repository, userId, contextoCobros, accountRepository, items, ultimosCobros, accounts, recordedAmounts)
                                } catch (expected: CancellationException) {
                                    // Cancellation must propagate instead of being reported as a failure.
                                    throw expected
                                } catch (e: Exception) {
                                    Log.e("MoneyLog", "No se pudo actualizar", LogSafe.of(e))
                                    error.value = "No se pudo actualizar."
                                }
                            }

    }
}
