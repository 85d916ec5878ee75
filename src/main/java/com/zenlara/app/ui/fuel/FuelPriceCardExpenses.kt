/*
 * Loads the expenses the repository marks as visible for balance, building the repository from the
 * context's database.
 */
package com.zenlara.app.ui.fuel

import android.content.Context
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.ExpenseRepository

private suspend fun loadExpenses(context: Context): List<Expense> {
    val repository = ExpenseRepository(DatabaseProvider.get(context))
    return repository.getAllVisibleForBalance()
}
