/*
 * Renders one transaction of a day list as a tappable coloured card that expands into an inline
 * editor for its amount, with save and delete. DayDetailItem is built once with shared Compose
 * state holders and the repository, then invoked per list index: it reads items[index] and derives
 * its labels from the transaction, categoryNames and accounts. Tapping the card writes editingId
 * and editAmountDigits, and the editor appears on the next recomposition. Save and delete run
 * repository calls in scope; on success they call onChanged and then clear editingId, and on
 * failure they show a Toast.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.accounts.TransferPrivacy
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.OrigenConNombre
import com.zenlara.app.format.TextCase
import com.zenlara.app.i18n.Strings
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * editingId holds the one transaction id being edited. Setting it for this row closes any other
 * row that reads the same holder.
 */
internal class DayDetailItem(
    private val strings: Strings,
    private val categoryNames: MutableState<Map<String, String>>,
    private val accounts: MutableState<List<Account>>,
    private val userId: String,
    private val accountId: String?,
    private val cuentasDelAmbito: Set<String>,
    private val date: LocalDate,
    private val repository: ExpenseRepository,
    private val scope: CoroutineScope,
    private val items: List<Expense>,
    private val editingId: MutableState<String?>,
    private val editAmountDigits: MutableState<String>,
    private val context: Context,
    private val transactions: MutableState<List<Expense>>,
    private val accountBalances: MutableState<Map<String, Double>>,
    private val globalBalance: MutableState<Double?>,
    private val recurringHere: MutableState<List<RecurringExpense>>,
    private val error: MutableState<String?>,
    private val onChanged: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items. tx.id may be null, and such a row never opens because
        // isEditing needs a non-null match.
        val tx = items[index]
        val isIncome = tx.type == "income"
        // tone colours both the card container and the amount text.
        val tone = if (isIncome) IncomeColor else ExpenseColor

        // Descriptions written entirely in capitals are shown in sentence case.
        val displayDescription = (TransferPrivacy.descriptionFor(tx, userId)
            ?: tx.source?.let { OrigenConNombre.de(it) })
            ?.replace('\n', ' ')?.trim()?.takeIf { it.isNotBlank() }
            ?.let { texto -> if (texto == texto.uppercase()) TextCase.sentence(texto.lowercase()) else texto }
        // The description is TransferPrivacy's text for this user, falling back to the named
        // source. Newlines become spaces, and a blank result falls back to the type word here. A
        // text without letters, such as "123", equals its uppercase form, so it also goes through
        // the sentence-case step.
        val labelDescription =
            displayDescription ?: if (isIncome) "Ingreso" else "Gasto"

        // A missing categoryId, or an id absent from categoryNames, gives "Sin categoría".
        // Transfers are the exception and show no category at all.
        val labelCategory = tx.categoryId?.let { id -> categoryNames.value[id] }
            ?: if (tx.source == "transfer") null else "Sin categoría"
        // The account name appears only when the list is not limited to one account (accountId
        // null). An unknown account id yields no label.
        val labelAccount = if (accountId == null) tx.accountId
            ?.let { id -> accounts.value.firstOrNull { it.id == id } }?.name else null
        // Null parts are dropped, so the line reads like "Food · Wallet", holds a single name, or
        // is empty.
        val labelSecondary = listOfNotNull(labelCategory, labelAccount).joinToString(" · ")

        // The null check stops a transaction without an id from matching an edit state that is
        // empty.
        val isEditing = editingId.value != null && editingId.value == tx.id
        Column {
            MoneyLogCard(
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .clickable {
                        if (isEditing) {
                            editingId.value = null
                        } else {
                            // The field is seeded from the stored amount each time the row opens,
                            // which discards digits typed in an earlier edit.
                            editingId.value = tx.id
                            // Edit digits hold the absolute amount in cents, with the sign
                            // dropped. For example, -12.5 becomes "1250". digitsFor rounds to the
                            // nearest cent.
                            editAmountDigits.value = MoneyLogAmountFormat.digitsFor(abs(tx.amount))
                        }
                    },
                containerColor = tone,
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = labelDescription,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        Text(
                            text = labelSecondary,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The "+" or "-" prefix comes from the type field, not from the sign of
                    // amount.
                    Text(
                        text = (if (isIncome) "+" else "-") + MoneyFormat.signed(tx.amount),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = tone,
                    )
                }
            }

            if (isEditing) {
                Column(
                    Modifier
                        .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
                ) {
                    MoneyLogAmountField(
                        value = editAmountDigits.value,
                        onValueChange = { editAmountDigits.value = it },
                        label = strings.amountLabel,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(
                        Modifier.padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MoneyLogPrimaryButton(
                            text = strings.saveButton,
                            onClick = {
                                val typed = editAmountDigits.value.toLongOrNull() ?: 0L
                                if (typed > 0) {
                                    // Only a positive digit string gets here. Empty or non-numeric
                                    // input parses to 0 and is ignored without any feedback.
                                    scope.launch {
                                        // The digits are cents, so "1250" gives 12.5. The amount
                                        // is stored positive whatever its original sign, which
                                        // leaves the type field as what marks income or expense.
                                        val corrected = tx.copy(amount = typed / 100.0)
                                        // On failure a Toast shows, and the null result returns
                                        // from the coroutine before editingId is cleared, so the
                                        // editor stays open with the typed digits. On success
                                        // onChanged runs first and the editor closes afterwards.
                                        runCatching { repository.update(corrected) }.getOrElse {
                                            Toast.makeText(
                                                context,
                                                "No se pudo guardar el cambio: ${it.message.orEmpty()}",
                                                Toast.LENGTH_LONG,
                                            ).show()
                                            null
                                        }?.let { onChanged() }
                                            ?: return@launch
                                        editingId.value = null
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                        IconButton(
                            onClick = {
                                scope.launch {
                                    // The id assertion sits inside runCatching, so a transaction
                                    // without an id ends in the failure Toast instead of a crash.
                                    // A failed delete keeps the editor open; a successful one
                                    // calls onChanged and then clears editingId.
                                    runCatching { repository.delete(tx.id!!) }.getOrElse {
                                        Toast.makeText(
                                            context,
                                            "No se pudo eliminar: ${it.message.orEmpty()}",
                                            Toast.LENGTH_LONG,
                                        ).show()
                                        null
                                    }?.let { onChanged() }
                                        ?: return@launch
                                    editingId.value = null
                                }
                            },
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = strings.deleteButton)
                        }
                    }
                    // This button is composed only while editing, so clicking it clears editingId
                    // and closes the editor without saving the typed digits.
                    MoneyLogSecondaryButton(
                        text = "Cerrar",
                        onClick = {
                            if (isEditing) {
                                editingId.value = null
                            } else {
                                editingId.value = tx.id
                                editAmountDigits.value = MoneyLogAmountFormat.digitsFor(abs(tx.amount))
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                    )
                }
            }
        }
    }
}
