package com.zenlara.app.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.OrigenConNombre
import com.zenlara.app.i18n.Strings
import com.zenlara.app.recurring.PaydaySlotShares
import kotlinx.coroutines.CoroutineScope

/**
 * Un item del calendario: la fila de un gasto con sus acciones de menú.
 * Los estados de HomeScreen se reciben como `MutableState` y se leen al componer.
 */
internal class ExpenseItemContent(
    private val items: List<Expense>,
    private val strings: Strings,
    private val userId: String,
    private val categoryNames: Map<String, String>,
    private val nombresDeRecurrentesDelegate: MutableState<Map<String, String>>,
    private val accountsDelegate: MutableState<List<Account>>,
    private val categoriesDelegate: MutableState<List<Category>>,
    private val scope: CoroutineScope,
    private val expenseRepository: ExpenseRepository,
    private val context: Context,
    private val allExpensesDelegate: MutableState<List<Expense>>,
    private val categoryRepository: CategoryRepository,
    private val accountRepository: AccountRepository,
    private val recurrentesDelegate: MutableState<List<RecurringExpense>>,
    private val partesDelegate: MutableState<PaydaySlotShares.Shares>,
    private val firstRefreshDoneDelegate: MutableState<Boolean>,
    private val calendarRefreshTriggerDelegate: MutableState<Int>,
    private val showingCachedDelegate: MutableState<Boolean>,
    private val loadErrorDelegate: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must be within items, or this throws; the lazy list supplies indices only from its
        // own item count.
        val g = items[index]
        // Categoría: real si la tiene; si no, etiqueta especial según el origen
        // del movimiento; recurrente → su nombre; si nada aplica, la etiqueta
        // de "sin categoría".
        val categoria = g.categoryId?.let { categoryNames[it] }
            ?: g.source?.let { OrigenConNombre.de(it) }
            ?: g.recurringExpenseId?.let { nombresDeRecurrentesDelegate.value[it] }
            ?: strings.homeUncategorizedLabel
        // Menú: categorías del grupo de la cuenta del gasto (o todas si no hay) + las cuentas del usuario.
        val cuentaDelGasto = accountsDelegate.value
            .firstOrNull { it.id == g.accountId }
        // An account with a groupId narrows the menu to that group's categories. If the group has
        // none, or the account is not found or has no groupId, every category is offered, so the
        // menu is never emptier than the full list.
        val categoriasParaMenu = cuentaDelGasto?.groupId?.let { gid ->
            categoriesDelegate.value.filter { it.groupId == gid }
                .ifEmpty { categoriesDelegate.value }
        } ?: categoriesDelegate.value
        // Accounts are offered unfiltered, unlike categories, so a movement can be moved to any of
        // the user's accounts.
        val cuentas = accountsDelegate.value
        // This is null when the expense's accountId matches no loaded account.
        val nombreDeCuenta = cuentaDelGasto?.name
        // Ownership is decided only by comparing the expense's userId with the signed-in user's
        // id.
        val esMio = g.userId == userId
        // Every action receives the same set of HomeScreen states, so an edit, delete or
        // recategorization can update the list, the caches and the refresh trigger the calendar
        // reads. DeleteExpenseAction takes context before userId, unlike the others.
        ExpenseHistoryRow(
            expense = g,
            viewerId = userId,
            categoryName = categoria,
            categories = categoriasParaMenu,
            accounts = cuentas,
            accountName = nombreDeCuenta,
            canDelete = esMio,
            onCategorize = CategorizeExpenseLambda(scope, expenseRepository, userId, context, allExpensesDelegate, categoryRepository, accountRepository, categoriesDelegate, accountsDelegate, recurrentesDelegate, partesDelegate, nombresDeRecurrentesDelegate, firstRefreshDoneDelegate, calendarRefreshTriggerDelegate, showingCachedDelegate, loadErrorDelegate),
            onSetAccount = AssignAccountAction(scope, expenseRepository, userId, context, allExpensesDelegate, categoryRepository, accountRepository, categoriesDelegate, accountsDelegate, recurrentesDelegate, partesDelegate, nombresDeRecurrentesDelegate, firstRefreshDoneDelegate, calendarRefreshTriggerDelegate, showingCachedDelegate, loadErrorDelegate),
            onDelete = DeleteExpenseAction(scope, expenseRepository, context, userId, allExpensesDelegate, categoryRepository, accountRepository, categoriesDelegate, accountsDelegate, recurrentesDelegate, partesDelegate, nombresDeRecurrentesDelegate, firstRefreshDoneDelegate, calendarRefreshTriggerDelegate, showingCachedDelegate, loadErrorDelegate),
            onSetMerchant = MerchantUpdateHandler(scope, expenseRepository, userId, context, allExpensesDelegate, categoryRepository, accountRepository, categoriesDelegate, accountsDelegate, recurrentesDelegate, partesDelegate, nombresDeRecurrentesDelegate, firstRefreshDoneDelegate, calendarRefreshTriggerDelegate, showingCachedDelegate, loadErrorDelegate),
            onSplit = SplitExpenseLambda(scope, expenseRepository, userId, context, allExpensesDelegate, categoryRepository, accountRepository, categoriesDelegate, accountsDelegate, recurrentesDelegate, partesDelegate, nombresDeRecurrentesDelegate, firstRefreshDoneDelegate, calendarRefreshTriggerDelegate, showingCachedDelegate, loadErrorDelegate),
        )
    }
}
