/*
 * Wraps deleteRecurringExpense as a no-argument function object so a UI callback can delete one
 * fixed item. All arguments are captured at construction and forwarded unchanged on every
 * invocation, and each invocation starts a new coroutine in the given scope.
 */
package com.zenlara.app.ui.recurring

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository

import java.time.YearMonth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecurringExpenseDeleteAction(
    private val scope: CoroutineScope,
    private val item: RecurringExpense,
    private val context: Context,
    private val repository: RecurringExpenseRepository,
    private val selectedId: MutableState<String?>,
    private val editingId: MutableState<String?>,
    private val userId: String?,
    private val contextoCobros: Context,
    private val accountRepository: AccountRepository,
    private val items: MutableState<List<RecurringExpense>>,
    private val ultimosCobros: MutableState<Map<String, YearMonth>>,
    private val accounts: MutableState<List<Account>>,
    private val recordedAmounts: MutableState<Map<String, Map<YearMonth, Double>>>,
    private val error: MutableState<String?>
) : () -> Unit {
    /**
     * Returns at once; the delete, refresh and error handling finish later inside the launched
     * coroutine, so the caller cannot observe completion here.
     */
    override fun invoke() {
        // Each call launches an independent coroutine, so two quick invocations issue two deletes
        // for the same item.
        scope.launch {
            deleteRecurringExpense(
                item,
                context,
                repository,
                selectedId,
                editingId,
                userId,
                contextoCobros,
                accountRepository,
                items,
                ultimosCobros,
                accounts,
                recordedAmounts,
                error
            )
        }
    }
}
