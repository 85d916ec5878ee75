/*
 * Moves an expense to another account through ExpenseRepository, built on the local database from
 * DatabaseProvider, rather than through a direct Supabase call. After the write it shows the saved
 * toast and hands the shared list states to refresh, and on failure it sets the error state.
 */
package com.zenlara.app.ui.classification

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast

import java.util.concurrent.CancellationException

suspend fun assignAccount(
    account: Account,
    context: Context,
    expense: Expense,
    categoryRepository: CategoryRepository,
    userId: String,
    accountRepository: AccountRepository,
    pending: MutableState<List<Expense>>,
    categories: MutableState<List<Category>>,
    accounts: MutableState<List<Account>>,
    error: MutableState<String?>,
) {
    try {
        // With a null account id nothing is written, yet the toast and refresh still run.
        account.id?.let {
            // A null expense id throws here and ends up as the error message.
            ExpenseRepository(DatabaseProvider.get(context)).updateAccount(expense.id!!, it)
        }
        MoneyLogToast.saved(context)
        refresh(categoryRepository, userId, accountRepository, pending, categories, accounts, error)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        android.util.Log.e("MoneyLog", "No se pudo asignar la cuenta", LogSafe.of(e))
        // Reached only for non-cancellation errors, and the toast and refresh above are then
        // skipped.
        error.value = "No se pudo asignar la cuenta."
    }
}
