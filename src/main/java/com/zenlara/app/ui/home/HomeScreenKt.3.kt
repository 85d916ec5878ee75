package com.zenlara.app.ui.home

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenlara.app.accounts.TransferPrivacy
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.QuickAddAccountDialog
import com.zenlara.app.ui.settings.QuickAddCategoryDialog
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The localized SHORT pattern and the system zone are fixed once, when this file loads. Because
 * the formatter carries an override zone, values are shown in that captured zone, even though the
 * row also calls atZone.
 */
private val historyDateFormatter =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault())

/**
 * Compact row for one entry in the expense history. Long-press opens the actions
 * (category, account, description, edit, delete); tap closes them. Income amounts
 * render in green, expenses in red.
 */
@Composable
fun ExpenseHistoryRow(
    expense: Expense,
    viewerId: String,
    categoryName: String,
    categories: List<Category>,
    accounts: List<Account>,
    accountName: String?,
    canDelete: Boolean,
    onCategorize: (String, String) -> Unit,
    onSetAccount: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onSetMerchant: (String, String) -> Unit,
    onSplit: (Expense, List<Pair<String, Double>>) -> Unit,
) {
    // These flags use remember without a key, so they survive when this row recomposes with a
    // different expense. Only merchantDraft resets per id.
    var expanded by remember { mutableStateOf(false) }
    var creatingCategory by remember { mutableStateOf(false) }
    var creatingAccount by remember { mutableStateOf(false) }
    var categoryMenuExpanded by remember { mutableStateOf(false) }
    var accountMenuExpanded by remember { mutableStateOf(false) }
    var editingMerchant by remember { mutableStateOf(false) }
    // The draft is reseeded from merchant only when expense.id changes. A new merchant value for
    // the same id leaves the draft holding its old text.
    var merchantDraft by remember(expense.id) { mutableStateOf(expense.merchant ?: "") }
    var splitting by remember { mutableStateOf(false) }
    val s = localStrings.current
    // Only the exact type "income" counts as income. Any other value renders red with a "-"
    // prefix.
    val isIncome = expense.type == "income"
    val amountColor = if (isIncome) Color(0xFF2E7D32) else Color(0xFFC62828)
    // Falls back to the raw timestamp when it can't be parsed.
    val date = try {
        Timestamps.parse(expense.occurredAt)
            .atZone(ZoneId.systemDefault())
            .format(historyDateFormatter)
    } catch (_: Exception) {
        expense.occurredAt
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .combinedClickable(
                onClick = { if (expanded) expanded = false },
                onLongClick = { expanded = true },
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text(
                    text = categoryName,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Transfer description, when present: newlines collapsed to spaces
                // and clipped to 60 characters. Omitted otherwise.
                val description = TransferPrivacy.descriptionFor(expense, viewerId)
                    ?.replace('\n', ' ')
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { if (it.length > 60) it.take(60).trimEnd() + "…" else it }
                // date is never null, so the line always ends with it. A 75-character description
                // shows its first 60 characters, trailing spaces trimmed, plus "…", so at most 61
                // characters before " · ".
                val line = listOfNotNull(description, date).joinToString(" · ")
                Text(
                    text = line,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The prefix comes from the type, not from the sign of amount.
            Text(
                text = "${if (isIncome) "+" else "-"}${MoneyFormat.signed(expense.amount)}",
                color = amountColor,
                style = MaterialTheme.typography.titleSmall,
                softWrap = false,
                maxLines = 1,
            )
        }
        if (expanded) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    MoneyLogPrimaryButton(
                        text = s.classifyButton,
                        onClick = { categoryMenuExpanded = true },
                    )
                    DropdownMenu(
                        expanded = categoryMenuExpanded,
                        onDismissRequest = { categoryMenuExpanded = false },
                    ) {
                        categories.forEach { category ->
                            DropdownMenuItem(
                                text = { Text(category.name) },
                                onClick = {
                                    categoryMenuExpanded = false
                                    expanded = false
                                    onCategorize(expense.id ?: return@DropdownMenuItem, category.id ?: return@DropdownMenuItem)
                                },
                            )
                        }
                        // The create entry is always last and keeps the row expanded, so the
                        // dialog below can render.
                        DropdownMenuItem(
                            text = { Text(s.categoryCreateNew) },
                            onClick = {
                                categoryMenuExpanded = false
                                creatingCategory = true
                            },
                        )
                    }
                }
                // This dialog is composed only inside the expanded block. Collapsing the row hides
                // it but leaves creatingCategory true, so it shows again on the next long-press.
                if (creatingCategory) {
                    // New categories are created with the viewer's id as the section.
                    QuickAddCategoryDialog(
                        userId = viewerId,
                        onDismiss = { creatingCategory = false },
                        onCreated = { created ->
                            creatingCategory = false
                            expanded = false
                            onCategorize(expense.id ?: return@QuickAddCategoryDialog, created.id ?: return@QuickAddCategoryDialog)
                        },
                    )
                }
                Box(modifier = Modifier.weight(1f)) {
                    // Shows the current account name, or the picker prompt when accountName is
                    // null.
                    MoneyLogPrimaryButton(
                        text = accountName ?: s.accountPickerButton,
                        onClick = { accountMenuExpanded = true },
                    )
                    DropdownMenu(
                        expanded = accountMenuExpanded,
                        onDismissRequest = { accountMenuExpanded = false },
                    ) {
                        accounts.forEach { account ->
                            DropdownMenuItem(
                                text = { Text(account.name) },
                                onClick = {
                                    accountMenuExpanded = false
                                    expanded = false
                                    onSetAccount(expense.id ?: return@DropdownMenuItem, account.id ?: return@DropdownMenuItem)
                                },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text(s.accountCreateNew) },
                            onClick = {
                                accountMenuExpanded = false
                                creatingAccount = true
                            },
                        )
                    }
                }
                // Same as the category dialog: the account dialog only renders while the row is
                // expanded, and creatingAccount survives a collapse.
                if (creatingAccount) {
                    QuickAddAccountDialog(
                        userId = viewerId,
                        onDismiss = { creatingAccount = false },
                        onCreated = { created ->
                            creatingAccount = false
                            expanded = false
                            onSetAccount(expense.id ?: return@QuickAddAccountDialog, created.id ?: return@QuickAddAccountDialog)
                        },
                    )
                }
            }
            // The buttons row and the editor never show together.
            if (!editingMerchant) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // "Edit description" when one is set, "Add description" otherwise.
                    val descriptionLabel = if (expense.merchant.isNullOrBlank()) {
                        s.expenseDescriptionAddButton
                    } else {
                        s.expenseDescriptionEditButton
                    }
                    MoneyLogPrimaryButton(
                        text = descriptionLabel,
                        modifier = Modifier.weight(1f),
                        onClick = { editingMerchant = true },
                    )
                    // This button opens the split dialog, not an inline editor.
                    MoneyLogPrimaryButton(
                        text = s.editExpenseButton,
                        modifier = Modifier.weight(1f),
                        onClick = { splitting = true },
                    )
                }
            }
            if (editingMerchant) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp),
                ) {
                    OutlinedTextField(
                        value = merchantDraft,
                        onValueChange = { merchantDraft = it },
                        placeholder = { Text(s.expenseDescriptionLabel) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = {
                            onSetMerchant(expense.id ?: return@TextButton, merchantDraft)
                            editingMerchant = false
                            expanded = false
                        }) { Text(s.saveButton) }
                        // Cancel does not restore merchantDraft. Reopening the editor shows the
                        // last typed text, not the saved merchant.
                        TextButton(onClick = {
                            editingMerchant = false
                            expanded = false
                        }) { Text(s.cancelButton) }
                    }
                }
            }
            // Delete appears only when canDelete is true.
            if (canDelete) {
                Row(modifier = Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.End) {
                    // onDelete runs before the row collapses.
                    IconButton(onClick = { onDelete(expense.id ?: return@IconButton); expanded = false }) {
                        Icon(Icons.Default.Delete, contentDescription = s.deleteExpenseContentDescription)
                    }
                }
            }
        }
    }

    // This dialog sits outside the Card and the expanded block, so it stays open even after a tap
    // collapses the row.
    if (splitting) {
        EditExpenseDialog(
            expense = expense,
            userId = viewerId,
            categories = categories,
            onDismiss = { splitting = false },
            onConfirm = { chunks ->
                splitting = false
                expanded = false
                onSplit(expense, chunks)
            },
        )
    }
}
