/*
 * Fetches expenses through the repository's getAllVisibleForBalance query, with the call wrapped
 * in LoadTiming.measure under the label getExpenses.
 */
package com.zenlara.app.ui.home

import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.logging.LoadTiming

internal suspend fun homeScreenExpensesJob(expenseRepository: ExpenseRepository): List<Expense> {
    return LoadTiming.measure("getExpenses") { expenseRepository.getAllVisibleForBalance() }
}
