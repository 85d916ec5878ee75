package com.zenlara.app.ui.categories

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.ui.components.MoneyLogFilterChip
import com.zenlara.app.ui.components.rememberConfirmarBorrado
import java.time.LocalDate

// Pieces CategoryScreen calls: the row, the detail dialog and the requests it builds.

object CategoryAverage {
    const val DEFAULT_WINDOW_MONTHS = 6
}

object CurrencyFormatter {
    fun euros(amount: Double): String = MoneyFormat.full(amount)
}

object CategoryFormWorkflow {
    /** The edited category as it should be saved; icon and colour have no column and stay out. */
    fun renameRequest(
        category: Category,
        name: String,
        kind: String,
        parentId: String?,
        iconKey: String?,
        colorHex: String?,
        windowMonths: Int,
    ): Category = category.copy(
        name = name.trim(),
        categoryType = kind,
        parentCategoryId = parentId,
        averageWindowMonths = windowMonths,
    )
}

object CategoryQuickActions {
    fun asParentRequest(category: Category): Category = category.copy(parentCategoryId = null)

    fun assignParentRequest(category: Category, parent: Category): Category =
        category.copy(parentCategoryId = parent.id)
}

object CategoryParentOptions {
    /** Top-level categories other than [category] itself; a category with children can't become one. */
    fun forDialog(categories: List<Category>, category: Category, selectedIds: Set<String>): List<Category> =
        if (categories.any { it.parentCategoryId == category.id }) emptyList()
        else categories.filter { it.parentCategoryId == null && it.id != category.id && it.id != category.parentCategoryId }
}

@Composable
fun CategoryRow(
    category: Category,
    depth: Int,
    totalText: String,
    balanceText: String?,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = (depth * 20).dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(categoryTypeColor(category.categoryType), CircleShape))
        Text(category.name, Modifier.weight(1f).padding(start = 8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(totalText, style = MaterialTheme.typography.bodyMedium)
            balanceText?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

@Composable
fun CategoryDetailDialog(
    category: Category,
    monthlyTrend: List<Pair<LocalDate, Double>>,
    monthlyAverage: Double,
    currentMonthSpend: Double,
    averageWindowMonths: Int,
    defaultAccountBalance: Pair<Account, Double>?,
    onConfirm: (String, String, String?, String?, String?, Int) -> Unit,
    onDelete: () -> Unit,
    onMakeParent: () -> Unit,
    onAssignParent: (Category) -> Unit,
    availableParents: List<Category>,
    onDismiss: () -> Unit,
) {
    val strings = LocalStrings.current
    val confirmarBorrado = rememberConfirmarBorrado()
    var name by remember { mutableStateOf(category.name) }
    var kind by remember { mutableStateOf(category.categoryType) }
    var windowMonths by remember { mutableIntStateOf(averageWindowMonths) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(category.name) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text(strings.nameLabel) }, singleLine = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("esencial", "importante", "variable", "ocio").forEach { tipo ->
                        MoneyLogFilterChip(tipo.replaceFirstChar { it.uppercase() }, kind == tipo, { kind = tipo })
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(3, 6, 12).forEach { m -> MoneyLogFilterChip("$m m", windowMonths == m, { windowMonths = m }) }
                }
                PromedioConVariacion(monthlyAverage, currentMonthSpend)
                monthlyTrend.forEach { (month, total) ->
                    Row {
                        Text("${month.monthValue}/${month.year}", Modifier.width(80.dp), style = MaterialTheme.typography.labelSmall)
                        Text(MoneyFormat.full(total), style = MaterialTheme.typography.labelSmall)
                    }
                }
                defaultAccountBalance?.let { (account, saldo) -> Text("${account.name}: ${MoneyFormat.full(saldo)}") }
                if (category.parentCategoryId != null) {
                    TextButton(onClick = onMakeParent) { Text("Hacer categoría principal") }
                } else if (availableParents.isNotEmpty()) {
                    Text("Mover dentro de:", style = MaterialTheme.typography.labelSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        availableParents.forEach { parent ->
                            MoneyLogFilterChip(parent.name, false, { onAssignParent(parent) })
                        }
                    }
                }
                TextButton(onClick = { confirmarBorrado(category.name) { onDelete() } }) {
                    Text(strings.deleteLabel)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name, kind, category.parentCategoryId, null, null, windowMonths) },
                enabled = name.isNotBlank(),
            ) { Text(strings.saveButton) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancelButton) } },
    )
}
