/*
 * Saves a new amount for the expense being edited. It reads the digits typed into the edit field
 * and parses them with MoneyLogAmountFormat. When both the parsed value and the expense id exist,
 * it launches a coroutine that runs the update action with the day's shared state holders. The
 * launch is not awaited, so the click handler returns before the save finishes.
 */
package com.zenlara.app.ui.home

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import java.time.LocalDate
import kotlinx.coroutines.launch

internal class SaveEditedAmountAction(
    private val expense: Expense,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val editAmountDigits: androidx.compose.runtime.MutableState<String>,
    private val repository: ExpenseRepository,
    private val context: android.content.Context,
    private val onChanged: () -> Unit,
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
        // d is null when the typed digits cannot be parsed, which blocks the save below.
        val d = readEditAmountDigits(editAmountDigits)
            .let(MoneyLogAmountFormat::toDoubleOrNull)
        val id = expense.id
        // If either the amount or the id is null, the click does nothing: no error is set and the
        // editing state stays as it is.
        if (d != null && id != null) {
            scope.launch {
                updateExpenseAction(
                    repository, id, d, context, onChanged, editingId, userId,
                    cuentasDelAmbito, date, accountId, transactions, accounts, categoryNames,
                    accountBalances, globalBalance, recurringHere, error,
                ).invoke()
            }
        }
    }
}
