/*
 * Turns deleteExpense into a plain click callback. Invoking it starts the deletion in the given
 * coroutine scope and returns at once. The toast, callbacks and error state are all set later from
 * that coroutine.
 */
package com.zenlara.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.ExpenseRepository
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeleteExistingExpenseAction(
    private val scope: CoroutineScope,
    private val existing: Expense,
    private val userId: String,
    private val date: LocalDate,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val onDismiss: () -> Unit,
    private val expenseRepository: ExpenseRepository,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The deletion lives only as long as scope: cancelling the scope cancels it, and
        // deleteExpense rethrows that cancellation.
        scope.launch {
            deleteExpense(
                existing = existing,
                userId = userId,
                date = date,
                context = context,
                onChanged = onChanged,
                onDismiss = onDismiss,
                expenseRepository = expenseRepository,
                error = error,
            )
        }
    }
}
