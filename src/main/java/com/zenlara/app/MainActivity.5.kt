/*
 * Runs the onboarding step where the user records, one at a time, the accounts and credit cards
 * that hold their money. AccountsOnboardingScreen keeps the whole form in remembered Compose
 * state. The add button checks that state, builds an Account and saves it through
 * AccountRepository in a coroutine launched from the screen's scope. On success it clears the form
 * and adds the name to a running list. The saving flag blocks a second save while one is still
 * running. The secondary button ends the step through finishOnboarding whether or not any account
 * was added.
 */
package com.zenlara.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.ui.common.MascotSpeechBubble
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogDayPicker
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.theme.FredokaTitle
import com.zenlara.app.ui.theme.MoneyLogPrimary
import kotlinx.coroutines.launch

// Onboarding step that adds accounts: name, balance, credit flag, card days,
// and the add and finish actions.
@Composable
private fun AccountsOnboardingScreen(userId: String, onDone: () -> Unit) {
    // The scope belongs to this composition, so save and finish coroutines launched from it are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so that every recomposition and every save reuses the same repository instance
    // instead of building a new one.
    val repo = remember { AccountRepository() }
    var name by remember { mutableStateOf("") }
    // Holds the raw text of the amount field. It is parsed only when the add button is pressed.
    var balanceDigits by remember { mutableStateOf("") }
    var isCredit by remember { mutableStateOf(false) }
    // Null means no day was chosen. Card days stay null unless the switch is on at save time.
    var cutDay by remember { mutableStateOf<Int?>(null) }
    var paymentDay by remember { mutableStateOf<Int?>(null) }
    // Trimmed names of the accounts saved on this screen, used only for display and for the finish
    // button's label. Saving the same name twice lists it twice.
    var added by remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    ToastOnError(error)
    // Set before the coroutine starts and cleared after either outcome. Taps that arrive in
    // between fall into the ignore branch of the add handler.
    var saving by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "¿Dónde tienes tu dinero?",
            style = MaterialTheme.typography.headlineSmall,
            fontFamily = FredokaTitle,
            fontWeight = FontWeight.SemiBold,
            color = MoneyLogPrimary,
        )
        MascotSpeechBubble(
            text = "Tu cuenta de banco, la de ahorros, una tarjeta... Con esto " +
                "puedo decirte cuánto tienes de verdad y en cuál cuenta. Después " +
                "puedes agregar más en Finanzas → Cuentas.",
            modifier = Modifier.padding(vertical = 12.dp),
        )
        // ── Add one account ──
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Nombre de la cuenta o tarjeta (ej: Banco X, Ahorros, etc.)") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Turning the switch off keeps any chosen card days in state. They are dropped only
            // when the account is built.
            Switch(checked = isCredit, onCheckedChange = { isCredit = it })
            Text("Es una tarjeta de crédito", modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodySmall)
        }
        // The label changes with the switch because the same number becomes debt for a card and
        // money on hand otherwise.
        MoneyLogAmountField(
            value = balanceDigits,
            onValueChange = { balanceDigits = it },
            label = if (isCredit) "¿Cuánto debes ahora? (opcional)" else "¿Cuánto tienes ahora? (opcional)",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        // The hint that a blank balance means zero matches the handler, which falls back to 0.0
        // when parsing yields null.
        if (!isCredit) {
            Text(
                "Si no sabes cuánto tienes, déjalo en blanco y queda en $0. Lo cambias después en Finanzas → Cuentas: tocas la cuenta y pones el saldo actual.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Cut/payment days only apply to a credit card.
        if (isCredit) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                MoneyLogDayPicker(
                    label = "Día de corte",
                    selectedDay = cutDay,
                    onDaySelected = { cutDay = it },
                    modifier = Modifier.weight(1f).padding(end = 4.dp),
                    noneLabel = "No sé",
                )
                MoneyLogDayPicker(
                    label = "Día de pago",
                    selectedDay = paymentDay,
                    onDaySelected = { paymentDay = it },
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                    noneLabel = "No sé",
                )
            }
            // Both days are optional; the other card details are filled in later.
            Text(
                "Opcional. Si no los tienes a mano, déjalos así: la deuda, los días y los demás datos (límite, tasa) los llenas después con calma en Finanzas → Cuentas, tocando la tarjeta. Con los dos días te aviso antes del corte y del pago.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Listing saved names shows the user that earlier adds went through, since a successful
        // save clears the form.
        if (added.isNotEmpty()) {
            Text(
                "Ya agregaste: ${added.joinToString(", ")}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        MoneyLogPrimaryButton(
            text = "Agregar",
            onClick = {
                val balance = MoneyLogAmountFormat.toDoubleOrNull(balanceDigits) ?: 0.0
                when {
                    // Name validation runs before the saving check, so a blank name shows an error
                    // even while another save is running.
                    name.isBlank() -> error = "Ponle un nombre a la cuenta."
                    saving -> Unit // ignore repeated taps while a save is running
                    else -> {
                        saving = true
                        scope.launch {
                            // runCatching turns any exception from saveAccount into the onFailure
                            // branch. The coroutine therefore always reaches the line that resets
                            // saving.
                            runCatching {
                                // A credit card carries its balance as debt.
                                repo.saveAccount(
                                    userId,
                                    Account(
                                        name = name.trim(),
                                        type = if (isCredit) "Tarjeta de crédito" else "",
                                        balance = if (isCredit) 0.0 else balance,
                                        debtBalance = if (isCredit) balance else 0.0,
                                        cutoffDate = if (isCredit) cutDay else null,
                                        paymentDate = if (isCredit) paymentDay else null,
                                        isCreditCard = isCredit,
                                    ),
                                )
                            }.onSuccess {
                                // Reads the name again at success time, after the suspend call
                                // returns, rather than using a copy taken before the save.
                                added = added + name.trim()
                                // Resets every field, including the switch, so the next account
                                // starts as a plain account with no card days.
                                name = ""; balanceDigits = ""; isCredit = false
                                cutDay = null; paymentDay = null
                            }.onFailure { error = it.message ?: "No se pudo guardar." }
                            // Runs after both success and failure, which lets the user retry or
                            // add another account.
                            saving = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        )
        // The label only reflects whether anything was added. Both cases call the same finish
        // path, passing userId and onDone to finishOnboarding.
        MoneyLogSecondaryButton(
            text = if (added.isEmpty()) "Ahora no" else "Listo, continuar",
            onClick = { scope.launch { finishOnboarding(userId, onDone) } },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
}
