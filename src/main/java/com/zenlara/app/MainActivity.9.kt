/*
 * Runs an optional onboarding step where the user can record one or more savings goals before
 * moving on. Form values live in remembered Compose state. Saving checks them inside a coroutine,
 * stores a SavingsGoal through AppGraph.savingsGoals, and then swaps the form for a prompt asking
 * whether to add another goal. Both ways out, skipping or declining another goal, await
 * AppGraph.mealCatalog(app).seedIfEmpty before calling onDone. The date picker dialog sits outside
 * the form branch and writes the chosen date back into the form state.
 */
package com.zenlara.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.format.DateText
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.ui.common.MascotSpeechBubble
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.SelectorDeFecha
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.theme.fredokaTitle
import com.zenlara.app.ui.theme.moneyLogPrimary
import kotlinx.coroutines.launch

@Composable
private fun GoalOnboardingScreen(userId: String, onDone: () -> Unit) {
    // This scope belongs to the composition, so launched saves and seeding are cancelled if the
    // screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Kept as the text from MoneyLogAmountField and parsed only when Guardar is pressed; an empty
    // string parses to null and fails validation.
    var targetAmountDigits by remember { mutableStateOf("") }
    // An empty string means no deadline; it is stored as a null targetDate when saving.
    var targetDate by remember { mutableStateOf("") }
    var showDatePicker by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    ToastOnError(error)
    // False shows the form and true shows the follow-up prompt; only a successful save sets it to
    // true.
    var askAnother by remember { mutableStateOf(false) }

    // Clears the form so another goal can be entered.
    fun resetFields() {
        name = ""
        targetAmountDigits = ""
        targetDate = ""
        // The error is cleared too, so a message from the previous goal does not show on the fresh
        // form.
        error = null
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(
            text = "¿Tienes alguna meta de ahorro?",
            style = MaterialTheme.typography.headlineSmall,
            color = moneyLogPrimary,
            fontFamily = fredokaTitle,
            fontWeight = FontWeight.SemiBold,
        )
        MascotSpeechBubble(
            text = "Es opcional — la puedes agregar o cambiar después en Ahorro.",
            modifier = Modifier.padding(vertical = 8.dp),
        )
        if (askAnother) {
            Text(
                "¡Meta guardada! ¿Tienes otra meta de ahorro?",
                modifier = Modifier.padding(top = 12.dp, bottom = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Clears askAnother before resetting the fields, so the form comes back empty; the
            // goals already saved stay stored.
            MoneyLogPrimaryButton(
                "Sí, agregar otra",
                onClick = {
                    askAnother = false
                    resetFields()
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Ends onboarding the same way as skipping; goals saved earlier in this screen are
            // kept.
            MoneyLogSecondaryButton(
                "No, continuar",
                onClick = { scope.launch { continueWithoutGoal(userId, onDone) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            )
        } else {
            MoneyLogFormCard(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Nombre de meta") },
                    modifier = Modifier.fillMaxWidth(),
                )
                MoneyLogAmountField(
                    value = targetAmountDigits,
                    onValueChange = { targetAmountDigits = it },
                    label = "Monto meta",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // A non-blank date is shown through DateText.of with the locale from
                // localStrings.current.
                val dateLabel = when {
                    targetDate.isBlank() -> "Elegir fecha límite"
                    else -> "Fecha límite: ${DateText.of(targetDate, localStrings.current.locale)}"
                }
                MoneyLogSecondaryButton(
                    dateLabel,
                    onClick = { showDatePicker = true },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                error?.let { Text(it, modifier = Modifier.padding(top = 4.dp)) }
                MoneyLogPrimaryButton(
                    "Guardar",
                    onClick = {
                        val amt = targetAmountDigits.toDoubleOrNull()
                        scope.launch {
                            // Checks run in order, name first and then amount. For example, name
                            // "Viaje" with empty digits gives amt null, so the error is "Monto
                            // inválido" and nothing is saved.
                            error = when {
                                name.isBlank() -> "Escribe un nombre"
                                amt == null || !amt.isAmountEntry() -> "Monto inválido"
                                else -> null
                            }
                            if (error == null) {
                                // Reached only when amt passed validation, so the 0.0 fallback is
                                // not used. Each save calls SavingsGoal.newId, so saving again
                                // creates a separate goal.
                                AppGraph.savingsGoals(app).save(
                                    SavingsGoal(
                                        id = SavingsGoal.newId(),
                                        userId = userId,
                                        name = name.trim(),
                                        targetAmount = amt ?: 0.0,
                                        targetDate = targetDate.takeIf { it.isNotBlank() },
                                    ),
                                    syncMeta = null,
                                )
                                // The fields keep their values here; they are cleared only if the
                                // user picks "Sí, agregar otra".
                                askAnother = true
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
            }
            // Offered only while the form is showing; the prompt has its own "No, continuar" exit.
            MoneyLogSecondaryButton(
                "Omitir por ahora",
                onClick = { scope.launch { skipGoal(userId, onDone) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            )
        }

        if (showDatePicker) {
            // The state is remembered only while the dialog is shown, so each opening starts
            // without the previous selection. Confirming with no date selected sets targetDate to
            // an empty string, which clears the deadline.
            val dateState = rememberDatePickerState()
            DatePickerDialog(
                onDismissRequest = { showDatePicker = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            targetDate = dateState.selectedDateMillis?.let(::millisToIsoDate).orEmpty()
                            showDatePicker = false
                        },
                    ) { Text("OK") }
                },
                dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Cancelar") } },
            ) { SelectorDeFecha(dateState) }
        }
    }
}

/**
 * onDone runs only after the seeding call returns, so the next screen starts after it finishes; if
 * seeding throws, onDone is not called.
 */
private suspend fun skipGoal(userId: String, onDone: () -> Unit) {
    AppGraph.mealCatalog(app).seedIfEmpty(userId)
    onDone()
}

/**
 * Same behavior as skipGoal; it is the exit used after at least one goal was saved.
 */
private suspend fun continueWithoutGoal(userId: String, onDone: () -> Unit) {
    skipGoal(userId, onDone)
}
