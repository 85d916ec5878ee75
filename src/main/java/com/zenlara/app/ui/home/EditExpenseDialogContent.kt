/*
 * Renders the body of a dialog that edits an expense or income as a list of split parts, each
 * pairing an amount with a category. Every edit goes through the MutableState holders passed in.
 * Assigning a new list to `parts`, `categories` or `creandoCategoriaPara` triggers recomposition
 * of this content. Choosing "+ Nueva categoría" stores that row's index in `creandoCategoriaPara`,
 * which opens QuickAddCategoryDialog; the created category is then appended and assigned to that
 * row. Saving turns each part into a (categoryId, amount) pair for `onConfirm`.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.Strings
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.settings.QuickAddCategoryDialog
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep

import kotlin.Pair

/**
 * `total` and `allCategorized` are plain values fixed at construction, so nothing in this class
 * recomputes them when `parts` changes. The caller must supply them already derived from the
 * current parts.
 */
private class EditExpenseDialogContent(
    private val expense: Expense,
    private val strings: Strings,
    private val total: Double,
    private val allCategorized: Boolean,
    private val parts: MutableState<List<SplitPart>>,
    private val categories: MutableState<List<Category>>,
    private val userIdForQuickAdd: String,
    private val creandoCategoriaPara: MutableState<Int?>,
    private val onDismiss: () -> Unit,
    private val onConfirm: (List<Pair<String, Double>>) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        val dialogStrings = strings
        // Only the exact type "income" selects the fixed "Editar ingreso" title; any other type
        // uses the localized edit-expense title.
        Text(
            if (expense.type == "income") "Editar ingreso" else dialogStrings.editExpenseTitle,
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = moneyLogPrimaryDeep
        )
        // While a row index is stored, the quick-add dialog is shown. On creation the index is
        // cleared first, the category is appended so the row's chip can find it by id, and row
        // `idx` gets the new id.
        creandoCategoriaPara.value?.let { idx ->
            QuickAddCategoryDialog(
                userId = userIdForQuickAdd,
                onDismiss = { creandoCategoriaPara.value = null },
                onCreated = { created ->
                    creandoCategoriaPara.value = null
                    categories.value = categories.value.plus(created)
                    parts.value = parts.value.toMutableList().apply {
                        set(idx, get(idx).copy(categoryId = created.id))
                    }
                }
            )
        }
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each row keeps its own remembered flag for whether its category menu is open.
            parts.value.forEachIndexed { index, part ->
                var dropdownExpanded by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The list is copied and replaced rather than mutated in place, because
                    // MutableState only notifies when a different value is assigned. The copy
                    // starts from `part` as captured when this row was composed.
                    MoneyLogAmountField(
                        value = part.amountDigits,
                        onValueChange = { new ->
                            parts.value = parts.value.toMutableList().apply { set(index, part.copy(amountDigits = new)) }
                        },
                        modifier = Modifier.weight(1f)
                    )
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // If the part's categoryId matches no known category, the chip shows the
                        // manual-category default label.
                        val cat = categories.value.find { it.id == part.categoryId }
                        val catName = cat?.name ?: dialogStrings.manualCategoryDefault
                        MoneyLogChipButton(catName, { dropdownExpanded = true })
                        DropdownMenu(expanded = dropdownExpanded, onDismissRequest = { dropdownExpanded = false }) {
                            categories.value.forEach { c ->
                                DropdownMenuItem(
                                    text = { Text(c.name) },
                                    onClick = {
                                        parts.value = parts.value.toMutableList().apply { set(index, part.copy(categoryId = c.id)) }
                                        dropdownExpanded = false
                                    }
                                )
                            }
                            // The menu is closed before the index is stored, so the quick-add
                            // dialog appears without the dropdown still open.
                            DropdownMenuItem(
                                text = { Text("+ Nueva categoría") },
                                onClick = {
                                    dropdownExpanded = false
                                    creandoCategoriaPara.value = index
                                }
                            )
                        }
                    }
                    // The remove button exists only when there are at least two parts, so this UI
                    // cannot empty the list. For example, deleting index 0 of two parts leaves one
                    // part, and the button disappears.
                    if (parts.value.size > 1) {
                        IconButton(
                            onClick = { parts.value = parts.value.filterIndexed { i, _ -> i != index } },
                            modifier = Modifier.size(32.dp)
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = dialogStrings.splitExpenseRemovePartCd)
                        }
                    }
                }
            }
            MoneyLogSecondaryButton(
                text = dialogStrings.splitExpenseAddPartButton,
                onClick = { parts.value = parts.value + SplitPart() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
            )
            // The total line is only shown for a split. Its "{amount}" placeholder is replaced
            // with `total` formatted by MoneyFormat.full.
            if (parts.value.size > 1) {
                Text(
                    dialogStrings.editExpenseTotalLabel.replace("{amount}", MoneyFormat.full(total)),
                    modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                    fontWeight = FontWeight.Bold,
                    color = moneyLogPrimaryDeep
                )
            }
        }
        // Each part yields its own pair, so two parts with the same categoryId reach `onConfirm`
        // as two separate pairs. The button is disabled unless the caller reports every part
        // categorized.
        MoneyLogPrimaryButton(
            text = dialogStrings.saveButton,
            onClick = {
                onConfirm(parts.value.map { it.categoryId to it.amount })
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            enabled = allCategorized,
        )
        // Cancel calls `onDismiss` directly and leaves `parts` as it is.
        MoneyLogSecondaryButton(
            text = dialogStrings.cancelButton,
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
        )
    }
}
