package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.ui.components.MoneyLogFormCard

@Composable
private fun EditExpenseDialog(
    expense: Expense,
    userId: String,
    categories: List<Category>,
    onDismiss: () -> Unit,
    onConfirm: (List<Pair<String, Double>>) -> Unit
) {
    val strings = localStrings.current
    // Starts with one part holding the expense's amount and category. Without a key this state is
    // kept across recompositions and is not rebuilt if expense changes.
    val parts = remember {
        mutableStateOf(
            listOf(
                SplitPart(
                    amountDigits = MoneyLogAmountFormat.digitsFor(expense.amount),
                    categoryId = expense.categoryId
                )
            )
        )
    }
    // Keyed on categories, so a new list from the caller replaces it, including any categories
    // created in this dialog.
    var listaDeCategorias by remember(categories) { mutableStateOf(categories) }
    // Index of the split part for which a new category is being created, or null
    var creandoCategoriaPara by remember { mutableStateOf<Int?>(null) }
    // Empty or unparseable amounts count as 0 here instead of failing the sum.
    val totalMonto = parts.value.sumOf { MoneyLogAmountFormat.toDoubleOrNull(it.amountDigits) ?: 0.0 }
    // Save needs every part to have a category and an amount above zero, so one empty or
    // unparseable part blocks the whole save.
    val puedeGuardar = parts.value.all {
        it.categoryId != null && (MoneyLogAmountFormat.toDoubleOrNull(it.amountDigits) ?: 0.0) > 0
    }

    Dialog(onDismissRequest = onDismiss) {
        MoneyLogFormCard {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(strings.editExpense, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                parts.value.forEachIndexed { index, part ->
                    Row(verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            value = MoneyLogAmountFormat.display(part.amountDigits),
                            onValueChange = { newValue ->
                                parts.value = parts.value.toMutableList().also {
                                    // Only digits are stored, so separators added by display() are
                                    // stripped from the edited text.
                                    it[index] = it[index].copy(amountDigits = newValue.filter { digit -> digit.isDigit() })
                                }
                            },
                            label = { Text(strings.amountLabel) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        // Only the remove button shrinks the list and it appears only with two or
                        // more parts, so at least one part always remains.
                        if (parts.value.size > 1) {
                            TextButton(onClick = {
                                parts.value = parts.value.toMutableList().also { it.removeAt(index) }
                            }) { Text("-") }
                        }
                    }

                    CategoryPicker(
                        categories = listaDeCategorias,
                        selected = part.categoryId,
                        onChange = { selectedId ->
                            parts.value = parts.value.toMutableList().also {
                                it[index] = it[index].copy(categoryId = selectedId)
                            }
                        },
                        onRequestCreate = { creandoCategoriaPara = index }
                    )

                    if (index < parts.value.lastIndex) Spacer(Modifier.height(8.dp))
                }

                Spacer(Modifier.height(8.dp))
                // A new part takes the first category, or null when there are none, which keeps
                // saving disabled until one is chosen.
                TextButton(onClick = {
                    parts.value = parts.value + SplitPart(
                        categoryId = listaDeCategorias.firstOrNull()?.id
                    )
                }) {
                    Text(strings.splitCategoryAddLeg)
                }

                if (totalMonto > 0.0) {
                    Text(
                        text = strings.splitCategoryIsSplit(moneyLogFormatUiAmount(totalMonto)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Spacer(Modifier.height(20.dp))
                MoneyLogSaveCancelRow(
                    onCancel = onDismiss,
                    onSave = {
                        onConfirm(
                            parts.value.map { part ->
                                val amount = MoneyLogAmountFormat.toDoubleOrNull(part.amountDigits) ?: 0.0
                                // The save button is enabled only when puedeGuardar holds, which
                                // requires every categoryId to be non-null, so this assertion
                                // cannot fail there.
                                part.categoryId!! to amount
                            }
                        )
                    },
                    enabled = puedeGuardar
                )
            }
            // Closing the creation dialog only clears the pending index and leaves the parts
            // unchanged.
            creandoCategoriaPara?.let { indexPendiente ->
                CreateCategoryDialog(
                    userId = userId,
                    onDismiss = { creandoCategoriaPara = null },
                    onCreated = { created ->
                        listaDeCategorias = listaDeCategorias + created
                        parts.value = parts.value.toMutableList().also {
                            // Assigns the new category to the part that requested it. It is
                            // appended to the local list first so the picker can show it.
                            it[indexPendiente] = it[indexPendiente].copy(categoryId = created.id)
                        }
                        creandoCategoriaPara = null
                    }
                )
            }
        }
    }
}
