/*
 * Backs the debts screen: the non-composable functions are its actions, and DebtRow draws a single
 * debt. Each action runs any input checks right away, then starts a coroutine on the given scope.
 * That coroutine calls InformalDebtRepository, clears form state and shows a toast, then calls
 * refreshDebts (and loadPayments where payments changed) so the shared Compose state holders get
 * fresh data. A failure is logged and written to debtError, and cancellation is rethrown. DebtRow
 * keeps no state of its own: it reads the values it is given and reports taps through callbacks,
 * which the caller links to these actions and to the setter helpers at the end.
 */
package com.zenlara.app.ui.savings

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.InformalDebtPayment
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.notifications.parser.TransactionType
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.savings.DebtTotals
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.theme.MoneyLogPrimary
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import java.time.LocalDate

// Settles the debt and records the matching expense (owed by me) or income (owed to me).
internal fun markDebtPaid(
    scope: CoroutineScope,
    markingPaidIds: MutableState<Set<String>>,
    debtRepository: InformalDebtRepository,
    expenseRepository: ExpenseRepository,
    userId: String,
    context: Context,
    debts: MutableState<List<InformalDebt>>,
    paidByDebtId: MutableState<Map<String, Double>>,
    debtError: MutableState<String?>,
    debt: InformalDebt,
) {
    // A debt with no id returns silently, before it is added to markingPaidIds, so no error is
    // shown and no coroutine starts.
    val id = debt.id ?: return
    // The id stays in markingPaidIds while its coroutine runs, so a second tap on the same debt
    // does nothing until the first attempt ends.
    if (id in markingPaidIds.value) return
    // The id is added before launch, not inside the coroutine, so the marker is already set when
    // this function returns.
    markingPaidIds.value = markingPaidIds.value + id
    scope.launch {
        try {
            // Only the exact string "owed_by_me" becomes an expense; "owed_to_me", any other value
            // or null becomes income.
            val type = if (debt.direction == "owed_by_me") TransactionType.EXPENSE else TransactionType.INCOME
            // The debt is marked paid before the transaction is saved. If markPaid throws, nothing
            // is recorded. If saveManual throws afterwards, the debt stays paid without its
            // transaction, and only the error message is shown.
            debtRepository.markPaid(id, Timestamps.format(Instant.now()))
            // Instant.now() is read again here, so the transaction time can be a little later than
            // the paid timestamp from the line above.
            expenseRepository.saveManual(debt.amount, type, null, Instant.now(), userId, "debt")
            MoneyLogToast.show(context, "Marcada como pagada")
            // The list and the totals are reloaded only after both writes succeed, so on failure
            // the screen keeps its old data.
            refreshDebts(debtRepository, userId, debts, paidByDebtId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of falling into
            // the generic handler and showing an error.
            throw e
        } catch (e: Exception) {
            // The exception goes through LogSafe.of before it reaches Log.e, and the user sees
            // only the fixed message below.
            Log.e("MoneyLog", "No se pudo marcar como pagada", LogSafe.of(e))
            debtError.value = "No se pudo marcar como pagada."
        } finally {
            // The finally block runs on success, on failure and on cancellation, so the id is
            // always removed and the debt can be marked paid again.
            markingPaidIds.value = markingPaidIds.value - id
        }
    }
}

internal fun addPayment(
    scope: CoroutineScope,
    paymentAmountDigits: MutableState<String>,
    debtError: MutableState<String?>,
    debtRepository: InformalDebtRepository,
    context: Context,
    payingId: MutableState<String?>,
    userId: String,
    debts: MutableState<List<InformalDebt>>,
    paidByDebtId: MutableState<Map<String, Double>>,
    paymentsByDebtId: MutableState<Map<String, List<InformalDebtPayment>>>,
    debt: InformalDebt,
) {
    // With no id the function returns without setting an error or touching the payment form.
    val id = debt.id ?: return
    // The amount must parse and be above zero. For an unparseable value, 0 or a negative value,
    // the error is set and nothing is launched, so the typed digits stay in the field.
    val amount = MoneyLogAmountFormat.toDoubleOrNull(paymentAmountDigits.value)
    if (amount == null || amount <= 0.0) {
        debtError.value = "Escribe un monto para el abono."
        return
    }
    scope.launch {
        try {
            // Any earlier message is cleared as soon as the coroutine starts, before the
            // repository call.
            debtError.value = null
            debtRepository.addPayment(id, amount)
            // The field is cleared and the form closed only after addPayment succeeds. On failure
            // both stay as they were, so the user can retry.
            paymentAmountDigits.value = ""
            payingId.value = null
            MoneyLogToast.show(context, "Abono registrado")
            // The totals are refreshed before this debt's payment list is reloaded, so paidSoFar
            // and the list both reflect the new payment.
            refreshDebts(debtRepository, userId, debts, paidByDebtId)
            loadPayments(debtRepository, paymentsByDebtId, id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo registrar el abono", LogSafe.of(e))
            debtError.value = "No se pudo registrar el abono."
        }
    }
}

// Coroutine actions of the debts screen: delete a payment, delete a debt and save a debt edit.
internal fun deletePayment(
    scope: CoroutineScope,
    repository: InformalDebtRepository,
    context: Context,
    userId: String,
    debts: MutableState<List<InformalDebt>>,
    paidByDebtId: MutableState<Map<String, Double>>,
    paymentsByDebtId: MutableState<Map<String, List<InformalDebtPayment>>>,
    debtError: MutableState<String?>,
    debtId: String,
    paymentId: String
) {
    // Nothing is checked before launching; debtId is used only to reload the payment list of the
    // debt that owned the deleted payment.
    scope.launch {
        try {
            repository.deletePayment(paymentId)
            MoneyLogToast.show(context, "Abono eliminado")
            // The totals are reloaded as well as the payment list, because deleting a payment
            // changes how much has been paid.
            refreshDebts(repository, userId, debts, paidByDebtId)
            loadPayments(repository, paymentsByDebtId, debtId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Log.e("MoneyLog", "No se pudo eliminar el abono", LogSafe.of(cause))
            debtError.value = "No se pudo eliminar el abono."
        }
    }
}

fun deleteDebt(
    scope: CoroutineScope,
    repository: InformalDebtRepository,
    context: Context,
    expandedDebtId: MutableState<String?>,
    editingId: MutableState<String?>,
    userId: String,
    debts: MutableState<List<InformalDebt>>,
    paidByDebtId: MutableState<Map<String, Double>>,
    debtError: MutableState<String?>,
    debt: InformalDebt
) {
    // A debt with no id returns without a message.
    val debtId = debt.id ?: return
    scope.launch {
        try {
            repository.delete(debtId)
            // The expanded and editing markers are cleared only after the delete succeeds, so no
            // marker is left pointing at a removed row.
            expandedDebtId.value = null
            editingId.value = null
            MoneyLogToast.deleted(context)
            // On failure the row stays open and debtError is set, while the list keeps the debt
            // that could not be deleted.
            refreshDebts(repository, userId, debts, paidByDebtId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Log.e("MoneyLog", "No se pudo eliminar", LogSafe.of(cause))
            debtError.value = "No se pudo eliminar."
        }
    }
}

internal fun saveEdit(
    scope: CoroutineScope,
    editAmount: MutableState<String>,
    editPersonName: MutableState<String>,
    debtError: MutableState<String?>,
    repository: InformalDebtRepository,
    context: Context,
    editDescription: MutableState<String>,
    editDirection: MutableState<String>,
    editDueDate: MutableState<String>,
    editPriority: MutableState<String>,
    editingId: MutableState<String?>,
    userId: String,
    debts: MutableState<List<InformalDebt>>,
    paidByDebtId: MutableState<Map<String, Double>>,
    debt: InformalDebt
) {
    // A debt with no id cannot be updated and returns silently.
    val debtId = debt.id ?: return
    // Validation runs before launch. Both a blank person name and an unusable amount stop the
    // save, and only one message is set.
    val amount = MoneyLogAmountFormat.toDoubleOrNull(editAmount.value)
    // A missing person name is reported before an invalid amount.
    if (amount == null || amount <= 0.0 || editPersonName.value.isBlank()) {
        debtError.value = if (editPersonName.value.isBlank()) {
            "Escribe con qui\u00e9n es la deuda."
        } else {
            "Escribe el monto de la deuda."
        }
        return
    }
    scope.launch {
        try {
            // The earlier validation or save error is cleared before the update is sent.
            debtError.value = null
            // A blank description and a blank due date are stored as null. The person name is sent
            // untrimmed, and the priority is sent as it is, even when a due date is set.
            repository.update(
                debtId,
                editPersonName.value,
                editDescription.value.ifBlank { null },
                amount,
                editDirection.value,
                editDueDate.value.ifBlank { null },
                editPriority.value
            )
            // Edit mode ends only after the update succeeds, so a failed save keeps the form open
            // with its values.
            editingId.value = null
            MoneyLogToast.saved(context)
            refreshDebts(repository, userId, debts, paidByDebtId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Log.e("MoneyLog", "No se pudo guardar la deuda", LogSafe.of(cause))
            debtError.value = "No se pudo guardar la deuda."
        }
    }
}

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
    val today = LocalDate.now()
    // Only the exact status "paid" counts as paid; any other status shows the open-debt actions.
    val isPaid = debt.status == "paid"
    // A debt is overdue when it is unpaid, has a due date that parses as a LocalDate, and that
    // date is before today. A debt due today is not overdue, and an unparseable date counts as not
    // overdue instead of crashing composition.
    val isOverdue = !isPaid && debt.dueDate != null && try {
        LocalDate.parse(debt.dueDate).isBefore(today)
    } catch (e: Exception) {
        false
    }
    val owedToMe = debt.direction == "owed_to_me"
    // The remaining amount comes from DebtTotals.remaining, using the debt and paidSoFar.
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
                debt.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                // Paid debts say "pagada" whatever their date, and a missing date gets its own
                // text. Otherwise the date is formatted with the current strings' locale.
                val due = if (isPaid) "pagada"
                          else if (debt.dueDate == null) "sin fecha acordada"
                          else "vence el " + DateText.of(debt.dueDate, t.locale)
                // isOverdue is already false for paid debts, so the "vencida" suffix can only
                // follow an open debt's date text.
                val overdueSuffix = if (isOverdue) " · vencida" else ""
                val dueText = due + overdueSuffix
                Text(
                    text = buildString {
                        append(dueText)
                        // Partial progress appears only when something has been paid and the debt
                        // is still open. For example, paidSoFar 30 on amount 100 appends the
                        // formatted 30 and 100.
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

        // The actions, payments and forms below are drawn only while this row is the expanded one.
        if (isExpanded) {
            Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp)) {
                // An open debt gets the payment, edit, mark-paid and delete actions; a paid debt
                // keeps only delete.
                if (!isPaid) {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        TextButton(onClick = onStartPayment) { Text("Agregar abono") }
                        TextButton(onClick = onStartEdit) { Text("Editar") }
                        // The button is disabled and relabelled while markDebtPaid is running,
                        // matching the guard on markingPaidIds.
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

                // The payment field shows whatever digits the caller holds, and confirming hands
                // validation to the caller's callback.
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
                    // Payments are drawn in the order of the given list; no sorting happens here.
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
                            // Only the first ten characters of paidAt are shown, and a payment
                            // with no paidAt shows no date.
                            payment.paidAt?.take(10)?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall)
                            }
                            // A payment with no id gets no delete button, because onDeletePayment
                            // needs an id.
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
                        // The option keys are the same direction strings that markDebtPaid and
                        // this row compare against.
                        MoneyLogSegmentedControl(
                            options = listOf(
                                "owed_by_me" to t.savingsOwedByMeHeader,
                                "owed_to_me" to t.savingsOwedToMeHeader
                            ),
                            selected = editDirection,
                            onSelect = onEditDirectionChange,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                        // The date button opens the caller's picker, and "Quitar" appears only
                        // once a due date is set.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MoneyLogPrimaryButton(
                                text = if (editDueDate.isBlank()) "Fecha límite (opcional)" else "${t.savingsDeadlinePrefix}: $editDueDate",
                                onClick = onPickEditDueDate,
                                modifier = Modifier.weight(1f)
                            )
                            if (editDueDate.isNotBlank()) {
                                TextButton(onClick = onClearEditDueDate) { Text("Quitar") }
                            }
                        }
                        // Priority can be picked only when there is no due date. An amount that
                        // doesn't parse is passed to the selector as 0.0.
                        if (editDueDate.isBlank()) {
                            val amount = MoneyLogAmountFormat.toDoubleOrNull(editAmountDigits) ?: 0.0
                            DebtPrioritySelector(
                                editPriority,
                                onEditPriorityChange,
                                amount,
                                Modifier.padding(top = 8.dp)
                            )
                        }
                        // Save only calls onSaveEdit; checks and writes happen in saveEdit.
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

// Small helpers that write a value into one of the DebtsScreen's Compose state holders.

internal fun setDebts(state: MutableState<List<InformalDebt>>, list: List<InformalDebt>) { state.value = list }

/**
 * Each setter replaces the whole value; none merges with or copies from the previous one.
 */
internal fun setTotals(state: MutableState<Map<String, Double>>, map: Map<String, Double>) { state.value = map }

internal fun setPayments(state: MutableState<Map<String, List<InformalDebtPayment>>>, map: Map<String, List<InformalDebtPayment>>) { state.value = map }

/**
 * The text setters store the string exactly as given, with no trimming or checking; parsing
 * happens later, where amounts are read with MoneyLogAmountFormat.
 */
private fun setText14(state: MutableState<String>, s: String) { state.value = s }

private fun setText17(state: MutableState<String>, s: String) { state.value = s }

private fun setText20(state: MutableState<String>, s: String) { state.value = s }

private fun setText23(state: MutableState<String>, s: String) { state.value = s }

/**
 * The set is replaced whole, the same way markDebtPaid adds and removes ids, instead of being
 * changed in place.
 */
private fun setNames26(state: MutableState<Set<String>>, set: Set<String>) { state.value = set }

private fun setText29(state: MutableState<String>, s: String) { state.value = s }

private fun setText32(state: MutableState<String>, s: String) { state.value = s }

private fun setText35(state: MutableState<String>, s: String) { state.value = s }

private fun setText38(state: MutableState<String>, s: String) { state.value = s }

private fun setText41(state: MutableState<String>, s: String) { state.value = s }

private fun setText44(state: MutableState<String>, s: String) { state.value = s }

/**
 * Like the other text setters, this one only assigns the string, so an empty string is stored as
 * it is.
 */
private fun setDebtText50(state: MutableState<String>, s: String) { state.value = s }

private fun setDebtText53(state: MutableState<String>, s: String) { state.value = s }

private fun setDebtText56(state: MutableState<String>, s: String) { state.value = s }

private fun setText59(state: MutableState<String>, s: String) { state.value = s }

/**
 * Payment text is stored without parsing, so addPayment still has to check that the amount is
 * usable.
 */
private fun setPaymentText62(state: MutableState<String>, s: String) { state.value = s }

private fun setPaymentText65(state: MutableState<String>, s: String) { state.value = s }

private fun setText74(state: MutableState<String>, s: String) { state.value = s }

/**
 * As with the other setters, assigning the state value is the only effect.
 */
private fun setText80(state: MutableState<String>, s: String) { state.value = s }
