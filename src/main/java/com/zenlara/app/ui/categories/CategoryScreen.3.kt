package com.zenlara.app.ui.categories

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.accounts.AccountBalanceCalculator
import com.zenlara.app.accounts.CountableExpenses
import com.zenlara.app.categories.CategoryRollup
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.income.IncomeAverageCalculator
import com.zenlara.app.logging.LogSafe
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

@Composable
fun CategoryScreen(
    userId: String,
    editedCategory: Category?,
    categoryRepository: CategoryRepository,
    expenseRepository: ExpenseRepository,
    accountRepository: AccountRepository,
    onConfirmDelete: (Category) -> Unit,
    onEdit: (Category) -> Unit,
    modifier: Modifier = Modifier
) {
    var categories by remember { mutableStateOf(emptyList<Category>()) }
    var loaded by remember { mutableStateOf(false) }
    var expenses by remember { mutableStateOf(emptyList<Expense>()) }
    var accounts by remember { mutableStateOf(emptyList<Account>()) }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var detailCategory by remember { mutableStateOf<Category?>(null) }
    var error by remember { mutableStateOf("") }

    // Categories are set and loaded is flagged before expenses and accounts load. If those later
    // calls fail, the list still shows, but totals and balances stay at their previous or empty
    // values.
    suspend fun refresh() {
        try {
            categories = categoryRepository.getAll(userId)
            loaded = true
            expenses = expenseRepository.getAllVisibleForBalance()
            accounts = accountRepository.getAllVisible()
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled refresh, such as when editedCategory changes or the
            // screen leaves composition, stops quietly instead of setting the error text.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar las categorías", LogSafe.of(e))
            error = "No se pudieron cargar las categorías."
        }
    }

    // Gasto de las categorías indicadas agrupado por mes (primer día del mes).
    fun totalesPorMes(ids: Set<String>): List<Pair<LocalDate, Double>> =
        expenses
            .filter { it.categoryId in ids && it.type == "expense" }
            .map { Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() to it.amount }
            .groupBy { it.first.withDayOfMonth(1) }
            .map { (month, pairs) -> month to pairs.sumOf { it.second } }

    fun monthlyTotalsFor(category: Category): List<Pair<LocalDate, Double>> {
        // A category without an id has no recorded spending, so it gets an empty total.
        if (category.id == null) return emptyList()
        return totalesPorMes(CategoryRollup.spendCategoryIds(category, categories))
    }

    fun averageFor(category: Category): Double {
        // A missing window falls back to 6 months.
        val windowMonths = category.averageWindowMonths?.toLong() ?: 6L
        return IncomeAverageCalculator.average(monthlyTotalsFor(category), LocalDate.now(), windowMonths)
    }

    fun currentMonthSpendFor(category: Category): Double {
        val month = LocalDate.now().withDayOfMonth(1)
        // A month with no spending reports 0.0.
        return monthlyTotalsFor(category).firstOrNull { it.first == month }?.second ?: 0.0
    }

    // Los últimos seis meses, del más antiguo al actual; los meses sin gasto cuentan como 0.
    fun monthlyTrendFor(category: Category): List<Pair<LocalDate, Double>> {
        val totals = monthlyTotalsFor(category).associate { it.first to it.second }
        val month = LocalDate.now().withDayOfMonth(1)
        // Offsets 5 down to 0 give the oldest month first. For a current month M, the entries run
        // from M−5 to M, six in all.
        return (5 downTo 0).map { offset ->
            val date = month.minusMonths(offset.toLong())
            date to (totals[date] ?: 0.0)
        }
    }

    // Cuenta por defecto de la categoría y su saldo con los movimientos ya ocurridos.
    fun defaultAccountBalance(category: Category): Pair<Account, Double>? {
        // There is no balance when the category has no default account or that account is not
        // among the visible ones.
        val account = accounts.firstOrNull { it.id == category.defaultAccountId } ?: return null
        val movements = expenses
            .filter { it.accountId == account.id && CountableExpenses.yaOcurrio(it) }
            .map { if (it.type == "income") it.amount else -it.amount }
        return account to AccountBalanceCalculator.currentBalance(account.initialBalance, movements)
    }

    // Keyed on editedCategory, so each new edit result reloads everything and cancels any refresh
    // still running.
    LaunchedEffect(editedCategory) {
        refresh()
    }

    // Detalle de una categoría: análisis del gasto efectivo y, si tiene cuenta por defecto,
    // su saldo.
    if (detailCategory != null) {
        CategoryDetailDialog(
            category = detailCategory!!,
            monthlyTrend = monthlyTrendFor(detailCategory!!),
            monthlyAverage = averageFor(detailCategory!!),
            currentMonthSpend = currentMonthSpendFor(detailCategory!!),
            averageWindowMonths = detailCategory!!.averageWindowMonths ?: CategoryAverage.DEFAULT_WINDOW_MONTHS,
            defaultAccountBalance = defaultAccountBalance(detailCategory!!),
            onConfirm = { name, kind, parentId, iconKey, colorHex, windowMonths ->
                val category = detailCategory!!
                detailCategory = null
                onEdit(
                    CategoryFormWorkflow.renameRequest(
                        category,
                        name,
                        kind,
                        parentId,
                        iconKey,
                        colorHex,
                        windowMonths
                    )
                )
            },
            onDelete = { onConfirmDelete(detailCategory!!); detailCategory = null },
            onMakeParent = { onEdit(CategoryQuickActions.asParentRequest(detailCategory!!)) },
            onAssignParent = { onEdit(CategoryQuickActions.assignParentRequest(detailCategory!!, it)) },
            availableParents = CategoryParentOptions.forDialog(categories, detailCategory!!, selectedIds),
            onDismiss = { detailCategory = null }
        )
    }

    Column(modifier.padding(12.dp)) {
        // weight(1f) lets the list take the column's remaining height.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Cada categoría seguida de sus hijas directas, salvo que tenga hijas y no esté
            // entre las desplegadas.
            fun conHijas(list: List<Category>): List<Category> = list.flatMap { category ->
                val hijas = categories.filter { it.parentCategoryId == category.id }
                // A category with children is listed alone until its id is in selectedIds. Leaves
                // and expanded parents are followed by their direct children only.
                if (hijas.isNotEmpty() && category.id !in selectedIds) listOf(category) else listOf(category) + hijas
            }

            items(conHijas(categories.filter { it.parentCategoryId == null })) { category ->
                val isParent = category.parentCategoryId == null
                CategoryRow(
                    category = category,
                    depth = if (isParent) 0 else 1,
                    totalText = CurrencyFormatter.euros(currentMonthSpendFor(category)),
                    balanceText = defaultAccountBalance(category)?.let { CurrencyFormatter.euros(it.second) },
                    onClick = { detailCategory = category }
                )
                // The divider goes only under top-level rows that CategoryRollup does not treat as
                // parents.
                if (!CategoryRollup.isParent(category, categories) && isParent) {
                    HorizontalDivider()
                }
            }
        }
    }
}
