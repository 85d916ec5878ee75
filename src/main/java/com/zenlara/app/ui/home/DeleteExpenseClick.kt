/*
 * Adapts the suspend DeleteDayExpenseAction to a plain click callback: each invoke launches a new
 * coroutine in the given scope and runs a fresh action built from the same captured arguments.
 * Nothing waits for the launched job, so the callback returns at once, and repeated clicks start
 * independent deletes that can run at the same time.
 */
package com.zenlara.app.ui.home

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.ExpenseRepository
import java.time.LocalDate
import kotlinx.coroutines.launch

internal class DeleteExpenseClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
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
) : () -> Unit {
    override fun invoke() {
        // The action catches its own non-cancellation exceptions, so those failures show up only
        // through the error state and do not reach this launched job.
        scope.launch {
            DeleteDayExpenseAction(
                expense, context, onChanged, repository, editingId, userId, cuentasDelAmbito,
                date, accountId, transactions, accounts, categoryNames,
                accountBalances, globalBalance, recurringHere, error,
            ).invoke(this)
        }
    }
}
