package com.zenlara.app.ui.savings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.InformalDebtPayment
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.savings.DebtTotals
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.theme.MoneyLogPrimary
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import java.time.LocalDate

// Draws one informal debt with its summary card and, when expanded, its actions,
// payments, payment form and editing form.
@Composable
internal fun DebtRow(
    debt: InformalDebt,
    paidSoFar: Double,
    accentColor: Color,
    isExpanded: Boolean,
    isEditing: Boolean,
    isMarkingPaid: Boolean,
    isPaying: Boolean,
    payments: List<InformalDebtPayment>,
    paymentAmountDigits: String,
    onPaymentAmountChange: (String) -> Unit,
    onToggleExpand: () -> Unit,
    onStartEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    editPersonName: String,
    onEditPersonNameChange: (String) -> Unit,
    editDescription: String,
    onEditDescriptionChange: (String) -> Unit,
    editAmountDigits: String,
    onEditAmountChange: (String) -> Unit,
    editDirection: String,
    onEditDirectionChange: (String) -> Unit,
    editDueDate: String,
    onPickEditDueDate: () -> Unit,
    onClearEditDueDate: () -> Unit,
    editPriority: String,
    onEditPriorityChange: (String) -> Unit,
    onSaveEdit: () -> Unit,
    onMarkPaid: () -> Unit,
    onDelete: () -> Unit,
    onStartPayment: () -> Unit,
    onConfirmPayment: () -> Unit,
    onCancelPayment: () -> Unit,
    onDeletePayment: (String) -> Unit,
) {
    val t = LocalStrings.current
    // This reads the device's default time zone each time the row recomposes, so "overdue" moves
    // with the local calendar day.
    val today = LocalDate.now()
    val isPaid = debt.status == "paid"
    // A paid debt is never overdue, whatever its date. The due date must parse as ISO yyyy-MM-dd.
    // If it doesn't, the debt is treated as not overdue and the screen doesn't fail. isBefore is
    // strict, so a debt due today is not yet overdue.
    val isOverdue = !isPaid && debt.dueDate != null && try {
        LocalDate.parse(debt.dueDate).isBefore(today)
    } catch (e: Exception) {
        false
    }
    val owedToMe = debt.direction == "owed_to_me"
    val remaining = DebtTotals.remaining(debt, paidSoFar)
    val amountText = signed(if (owedToMe) remaining else -remaining)

    Column {
        MoneyLogCard(
            modifier = Modifier.padding(vertical = 5.dp),
            stripeColor = accentColor
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = if (owedToMe) "${debt.personName} me debe" else "Le debo a ${debt.personName}",
                    color = MoneyLogPrimaryDeep,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Null, empty and whitespace-only descriptions are all skipped, so no empty line
                // is drawn.
                debt.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                // Paid status wins over any due date. An open debt with no date says so, so it
                // isn't shown as overdue.
                val due = if (isPaid) "pagada"
                          else if (debt.dueDate == null) "sin fecha acordada"
                          else "vence el " + DateText.of(debt.dueDate, t.locale)
                val overdueSuffix = if (isOverdue) " · vencida" else ""
                val dueText = due + overdueSuffix
                Text(
                    text = buildString {
                        append(dueText)
                        // The partial-payment note appears only while the debt is open and
                        // something has been paid. A paid debt, or one with no payments, shows
                        // only the due text.
                        if (paidSoFar > 0 && !isPaid) {
                            append(" · abonado ${MoneyFormat.signed(paidSoFar)} de ${MoneyFormat.signed(debt.amount)}")
                        }
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = amountText,
                    color = MoneyLogPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                TextButton(onClick = onToggleExpand) {
                    Text(if (isExpanded) "Cerrar" else "Abrir")
                }
            }
        }

        if (isExpanded) {
            Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp)) {
                // A paid debt offers only deletion. Adding payments, editing and marking paid are
                // available only while it is open.
                if (!isPaid) {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        TextButton(onClick = onStartPayment) { Text("Agregar abono") }
                        TextButton(onClick = onStartEdit) { Text("Editar") }
                        // The button is disabled while the mark-paid save is running. This stops a
                        // second tap from starting the same action again.
                        TextButton(onClick = onMarkPaid, enabled = !isMarkingPaid) {
                            Text(if (isMarkingPaid) t.debtSavingButton else t.debtPaidButton)
                        }
                        IconButton(onClick = onDelete) {
                            Icon(Icons.Filled.Delete, contentDescription = "Eliminar deuda de ${debt.personName}")
                        }
                    }
                } else {
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Filled.Delete, contentDescription = "Eliminar deuda de ${debt.personName}")
                    }
                }

                // The payment form sits above the payment list, so the new amount is entered next
                // to the action that opened it.
                if (isPaying) {
                    Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        MoneyLogAmountField(
                            value = paymentAmountDigits,
                            onValueChange = onPaymentAmountChange,
                            label = "Monto abonado",
                            modifier = Modifier.weight(1f)
                        )
                        TextButton(onClick = onConfirmPayment) { Text(t.saveButton) }
                        TextButton(onClick = onCancelPayment) { Text(t.cancelButton) }
                    }
                }

                // Lista de abonos de esta deuda.
                if (payments.isNotEmpty()) {
                    Text(
                        text = "Abonos",
                        color = MoneyLogPrimaryDeep,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    payments.forEach { payment ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                "${MoneyFormat.signed(payment.amount)}",
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f)
                            )
                            // take(10) keeps the first ten characters. For an ISO timestamp, that
                            // is its yyyy-MM-dd date part. A payment with no paidAt shows no date.
                            payment.paidAt?.take(10)?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall)
                            }
                            // Deleting a payment needs its id. A payment without one is listed but
                            // gets no delete button.
                            payment.id?.let { paymentId ->
                                IconButton(onClick = { onDeletePayment(paymentId) }) {
                                    Icon(
                                        Icons.Filled.Delete,
                                        contentDescription = "Eliminar abono de ${MoneyFormat.signed(payment.amount)}"
                                    )
                                }
                            }
                        }
                    }
                }

                // Formulario de edición.
                if (isEditing) {
                    Column(Modifier.padding(top = 8.dp)) {
                        OutlinedTextField(
                            value = editPersonName,
                            onValueChange = onEditPersonNameChange,
                            label = { Text(t.savingsPersonLabel) },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
                        )
                        OutlinedTextField(
                            value = editDescription,
                            onValueChange = onEditDescriptionChange,
                            label = { Text(t.savingsDescriptionOptionalLabel) },
                            modifier = Modifier.fillMaxWidth()
                        )
                        MoneyLogAmountField(
                            value = editAmountDigits,
                            onValueChange = onEditAmountChange,
                            label = t.amountLabel,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // These keys must match the direction strings compared above
                        // ("owed_to_me"). Any other value renders as the "me debe" wording's
                        // opposite, "Le debo a".
                        MoneyLogSegmentedControl(
                            options = listOf(
                                "owed_by_me" to t.savingsOwedByMeHeader,
                                "owed_to_me" to t.savingsOwedToMeHeader
                            ),
                            selected = editDirection,
                            onSelect = onEditDirectionChange,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MoneyLogPrimaryButton(
                                text = if (editDueDate.isBlank()) "Fecha límite (opcional)" else "${t.savingsDeadlinePrefix}: $editDueDate",
                                onClick = onPickEditDueDate,
                                modifier = Modifier.weight(1f)
                            )
                            // "Quitar" appears only when there is a date to clear.
                            if (editDueDate.isNotBlank()) {
                                TextButton(onClick = onClearEditDueDate) { Text("Quitar") }
                            }
                        }
                        // The priority selector is offered only for debts with no due date.
                        // Setting a date hides it. Amount digits that are empty or unparseable
                        // count as 0.0 here, so the selector still renders.
                        if (editDueDate.isBlank()) {
                            val amount = MoneyLogAmountFormat.toDoubleOrNull(editAmountDigits) ?: 0.0
                            DebtPrioritySelector(
                                editPriority,
                                onEditPriorityChange,
                                amount,
                                Modifier.padding(top = 8.dp)
                            )
                        }
                        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                            MoneyLogPrimaryButton(text = t.saveButton, onClick = onSaveEdit, modifier = Modifier.weight(1f))
                            TextButton(onClick = onCancelEdit) { Text(t.cancelButton) }
                        }
                    }
                }
            }
        }
    }
}
