/*
 * Sets an expense's category on its moneylog_expenses row in Supabase, and also its account when
 * the category has a default one. On success it shows the saved toast and hands the repositories
 * and the caller's pending, categories and accounts states to refresh. On failure it writes a
 * message into the error state instead.
 */
package com.zenlara.app.ui.classification

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.HistorialCompartido
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast

import io.github.jan.supabase.postgrest.postgrest

import java.util.concurrent.CancellationException

suspend fun assignCategory(
    context: Context,
    category: Category,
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
        SupabaseClientProvider.client.postgrest.from("moneylog_expenses").update(
            {
                set("category_id", category.id)
                // When the category declares a default account, apply it
                category.defaultAccountId?.let { set("account_id", it) }
            },
        ) { filter { eq("id", expense.id!!) } }
        HistorialCompartido.invalidar()
        MoneyLogToast.saved(context)
        // Runs only after the update and toast succeed, so on failure the lists keep their
        // previous contents.
        refresh(categoryRepository, userId, accountRepository, pending, categories, accounts, error)
    } catch (e: CancellationException) {
        // Cancellation must escape, or the catch below would swallow it.
        throw e
    } catch (e: Exception) {
        android.util.Log.e("MoneyLog", "No se pudo asignar la categoría", LogSafe.of(e))
        error.value = "No se pudo asignar la categoría."
    }
}
