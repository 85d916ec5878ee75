/*
 * Renders the body of a dialog that moves money from one of the user's accounts to another,
 * optionally also counting it as a contribution to a savings goal. All state lives in MutableState
 * holders passed in by the caller, so the composable reads and writes them directly and recomposes
 * when they change. Source, destination and goal are picked from dropdowns, and the amount comes
 * from a digit field. Confirming launches a coroutine on the supplied scope. It checks the chosen
 * pair, calls the repository transfer, reloads per-account balances and then reports back through
 * onTransferido and onSaved.
 */
package com.zenlara.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.Strings
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class holds no state of its own. creandoCuentaPara is only written here, set to "from" or
 * "to" to record which picker chose "+ Crear cuenta". showDatePicker is only raised, never
 * lowered.
 */
internal class TransferDialogContent(
    private val strings: Strings,
    private val onDismiss: () -> Unit,
    private val error: MutableState<String?>,
    private val accounts: MutableState<List<Account>>,
    private val fromId: MutableState<String?>,
    private val fromMenuExpanded: MutableState<Boolean>,
    private val creandoCuentaPara: MutableState<String?>,
    private val toId: MutableState<String?>,
    private val toMenuExpanded: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val amountDigits: MutableState<String>,
    private val expenseRepository: ExpenseRepository,
    private val userId: String?,
    private val date: MutableState<LocalDate>,
    private val avisoAceptado: MutableState<Boolean>,
    private val goals: MutableState<List<SavingsGoal>>,
    private val goalId: MutableState<String?>,
    private val goalMenuExpanded: MutableState<Boolean>,
    private val showDatePicker: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val saldos: MutableState<Map<String, Double>>,
    private val context: Context,
    private val onTransferido: (String, Double) -> Unit,
    private val onSaved: () -> Unit
) {
    /**
     * Declared as a ColumnScope extension, so every element below is emitted straight into the
     * caller's Column, in the same order as the calls.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = "Transferir entre cuentas",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = moneyLogPrimaryDeep
        )
        // Stays visible until the next confirm attempt clears it. A failure whose exception has a
        // null message leaves it null, so nothing is shown.
        error.value?.let {
            Text(text = it, modifier = Modifier.padding(top = 8.dp))
        }

        // This is only a notice. The pickers and the confirm button still render, and confirm
        // rejects a missing or identical pair on its own.
        if (accounts.value.size < 2) {
            Text(
                text = "Necesitas al menos dos cuentas para transferir entre ellas. Puedes crearlas con + Crear cuenta.",
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        Text(
            text = "Desde",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall
        )
        Box(modifier = Modifier.padding(top = 4.dp)) {
            // Falls back to the picker prompt when fromId is null or no longer matches any account
            // in the list.
            MoneyLogChipButton(
                text = accounts.value.find { it.id == fromId.value }?.name ?: strings.accountPickerButton,
                onClick = { fromMenuExpanded.value = true }
            )
            DropdownMenu(
                expanded = fromMenuExpanded.value,
                onDismissRequest = { fromMenuExpanded.value = false }
            ) {
                // Lists every account, including the one currently chosen as destination. A
                // matching from/to pair is therefore possible and is caught only at confirm.
                accounts.value.forEach { cuenta ->
                    DropdownMenuItem(
                        text = { Text(cuenta.name) },
                        onClick = {
                            fromId.value = cuenta.id
                            fromMenuExpanded.value = false
                        }
                    )
                }
                DropdownMenuItem(
                    text = { Text("+ Crear cuenta") },
                    onClick = {
                        creandoCuentaPara.value = "from"
                        fromMenuExpanded.value = false
                    }
                )
            }
        }

        Text(
            text = "Hacia",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall
        )
        Box(modifier = Modifier.padding(top = 4.dp)) {
            MoneyLogChipButton(
                text = accounts.value.find { it.id == toId.value }?.name ?: strings.accountPickerButton,
                onClick = { toMenuExpanded.value = true }
            )
            DropdownMenu(
                expanded = toMenuExpanded.value,
                onDismissRequest = { toMenuExpanded.value = false }
            ) {
                // Hides the current source account, but the source can be changed afterwards to
                // match the destination. Each item's click handler comes from SelectToAccount,
                // which receives the destination state, the amount, repository, user and date.
                accounts.value.filter { it.id != fromId.value }.forEach { cuenta ->
                    DropdownMenuItem(
                        text = { Text(cuenta.name) },
                        onClick = SelectToAccount(cuenta, scope, toId, toMenuExpanded, amountDigits, expenseRepository, userId, date)
                    )
                }
                DropdownMenuItem(
                    text = { Text("+ Crear cuenta") },
                    onClick = {
                        creandoCuentaPara.value = "to"
                        toMenuExpanded.value = false
                    }
                )
            }
        }

        // Any edit to the amount resets avisoAceptado to false, so an earlier acceptance does not
        // carry over to a different amount.
        MoneyLogAmountField(
            value = amountDigits.value,
            onValueChange = {
                amountDigits.value = it
                avisoAceptado.value = false
            },
            label = strings.amountLabel,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        )

        // When there are no goals the picker is hidden, but any existing goalId is still passed to
        // the transfer as metaId.
        if (goals.value.isNotEmpty()) {
            Box(modifier = Modifier.padding(top = 8.dp)) {
                MoneyLogChipButton(
                    text = "Para la meta: ${goals.value.find { it.id == goalId.value }?.name ?: "Ninguna"}",
                    onClick = { goalMenuExpanded.value = true }
                )
                DropdownMenu(
                    expanded = goalMenuExpanded.value,
                    onDismissRequest = { goalMenuExpanded.value = false }
                ) {
                    // Clearing goalId makes the transfer go through with a null metaId, so it is a
                    // plain move between accounts.
                    DropdownMenuItem(
                        text = { Text("Ninguna") },
                        onClick = {
                            goalId.value = null
                            goalMenuExpanded.value = false
                        }
                    )
                    goals.value.forEach { meta ->
                        DropdownMenuItem(
                            text = { Text(meta.name) },
                            onClick = {
                                goalId.value = meta.id
                                goalMenuExpanded.value = false
                            }
                        )
                    }
                }
            }
            if (goalId.value != null) {
                Text(
                    text = "Se va a registrar como un aporte a esa meta, adem\u00e1s de mover la plata entre cuentas.",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }

        // The label is compared with today's date on each recomposition. Any other day shows
        // LocalDate's ISO form, e.g. "2024-03-05". Clicking only raises the picker flag.
        MoneyLogChipButton(
            text = if (date.value == LocalDate.now()) "Hoy" else date.value.toString(),
            onClick = { showDatePicker.value = true },
            modifier = Modifier.padding(top = 8.dp)
        )

        // saving is set synchronously before the coroutine starts, so a second tap that arrives
        // before the launch runs is ignored.
        MoneyLogPrimaryButton(
            text = if (saving.value) "Transfiriendo\u2026" else "Confirmar transferencia",
            onClick = {
                if (saving.value) return@MoneyLogPrimaryButton
                saving.value = true
                scope.launch {
                    error.value = null
                    // The ids are copied into locals once. Validation and the repository call then
                    // use the same values even if a picker changes them mid-flight, and the locals
                    // smart-cast to non-null.
                    val from = fromId.value
                    val to = toId.value
                    // A missing userId produces the same account-choice message as an unset or
                    // identical pair.
                    if (userId == null || from == null || to == null || from == to) {
                        error.value = "Elige dos cuentas distintas."
                        saving.value = false
                        return@launch
                    }
                    // If the digits cannot be parsed, 0.0 is sent, leaving rejection of a zero
                    // amount to the repository. The date is sent as its ISO string, and the
                    // description is always empty.
                    val result = expenseRepository.transferirEntreCuentas(
                        userId = userId,
                        cuentaOrigenId = from,
                        cuentaDestinoId = to,
                        amount = MoneyLogAmountFormat.toDoubleOrNull(amountDigits.value) ?: 0.0,
                        date = date.value.toString(),
                        description = "",
                        metaId = goalId.value
                    )
                    // saving is reset before either branch runs, so the button is re-enabled after
                    // both success and failure.
                    saving.value = false
                    // monto is the amount returned in the repository's result, not the locally
                    // parsed value, and it is what both the message and the callback report.
                    result.onSuccess { monto ->
                        val origen = accounts.value.find { it.id == from }?.name ?: "la cuenta de origen"
                        val destino = accounts.value.find { it.id == to }?.name ?: "la cuenta de destino"
                        // Balances are reloaded only after a successful transfer, so the map
                        // reflects the new source and destination totals.
                        saldos.value = expenseRepository.getOwnSaldosPorCuenta(userId)
                        onTransferido(
                            "Listo: moviste ${MoneyFormat.full(monto)} de $origen a $destino. " +
                                "Esto se registr\u00f3 como transferencia y no afecta el total de tu presupuesto.",
                            monto
                        )
                        // The message is handed to onTransferido first. Then the keyboard is
                        // hidden and onSaved is called last.
                        context.hideKeyboardAndClearFocus()
                        onSaved()
                    }.onFailure { error.value = it.message }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        )

        // Cancel calls onDismiss directly and does not stop a transfer coroutine that is already
        // running.
        MoneyLogSecondaryButton(
            text = strings.cancelButton,
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        )
    }
}
