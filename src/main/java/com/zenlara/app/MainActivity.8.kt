/*
 * Runs a Compose onboarding screen where the user enters a name, an amount, a day of the month and
 * a variable-amount flag, then adds each recurring expense before moving on. All form values live
 * in remembered Compose state inside RecurringOnboardingScreen. The Agregar button checks the
 * inputs on the UI thread, then hands saving to saveRecurringExpense in a coroutine, passing
 * setter lambdas so the helper can write error, added and saving back into this screen's state.
 * The secondary button launches finishRecurringOnboarding with the caller's onDone at any time,
 * whether or not anything was added.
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
import com.zenlara.app.data.repository.RecurringExpenseRepository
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

// Onboarding step where the user lists the expenses charged every month.
@Composable
private fun RecurringOnboardingScreen(userId: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one repository instance instead of building a new
    // one on every redraw.
    val repo = remember { RecurringExpenseRepository() }

    var name by remember { mutableStateOf("") }
    var amountDigits by remember { mutableStateOf("") }
    // The day is kept as text, so "no day chosen" is the empty string and becomes null through
    // toIntOrNull.
    var day by remember { mutableStateOf("") }
    var isVariable by remember { mutableStateOf(false) }
    // Holds the names already saved, in the order they were added; only the setAdded callback
    // replaces it.
    var added by remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Called on every recomposition with the current error, so whatever error was last set is
    // handed to ToastOnError each time the screen redraws.
    ToastOnError(error)
    // Set to true only by the Agregar click; the only other writer is the setSaving callback given
    // to saveRecurringExpense.
    var saving by remember { mutableStateOf(false) }

    // Resets only the four input fields; added, error and saving are left as they are.
    fun clearForm() {
        name = ""; amountDigits = ""; day = ""; isVariable = false
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "¿Qué te cobran todos los meses?",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = MoneyLogPrimary,
            fontFamily = FredokaTitle,
        )
        MascotSpeechBubble(
            text = "El alquiler, el carro, Netflix, la luz... Con esto puedo " +
                "decirte cuánto guardar de cada pago para que no te agarre " +
                "desprevenido. Puedes agregar más después en Finanzas → Recurrentes.",
            modifier = Modifier.padding(vertical = 12.dp),
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Nombre (ej. Alquiler, Netflix)") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            modifier = Modifier.fillMaxWidth(),
        )
        MoneyLogAmountField(
            value = amountDigits,
            onValueChange = { amountDigits = it },
            label = "¿Cuánto?",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
        // Example: picking 15 stores "15" and gives 15 here; clearing the picker passes null,
        // which orEmpty turns into "", so this becomes null again.
        val dayInt = day.toIntOrNull()
        MoneyLogDayPicker(
            label = "¿Qué día del mes?",
            selectedDay = dayInt,
            onDaySelected = { day = it?.toString().orEmpty() },
            modifier = Modifier.padding(top = 8.dp),
        )
        Row(
            modifier = Modifier
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Switch(checked = isVariable, onCheckedChange = { isVariable = it })
            Text(
                text = "El monto varía cada mes",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // The hint is composed only while the switch is on, so it vanishes as soon as the flag is
        // cleared.
        if (isVariable) {
            Text(
                text = "Para la luz, el agua, el internet. Cada mes anotas " +
                    "cuánto salió y te muestro el promedio y si va subiendo o bajando.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        if (added.isNotEmpty()) {
            // Example: ["Alquiler", "Netflix"] is shown as "Alquiler, Netflix".
            val addedList = added.joinToString(", ")
            Text(
                text = "Ya agregaste: $addedList",
                modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        MoneyLogPrimaryButton(
            text = "Agregar",
            onClick = {
                val parsed = MoneyLogAmountFormat.toDoubleOrNull(amountDigits)
                val parsedDay = day.toIntOrNull()
                if (name.isBlank() || parsed == null || parsedDay == null) {
                    // Any one of a blank name, an unparseable amount or no chosen day sets this
                    // single message.
                    error = "Completa el nombre, el monto y el día."
                    // Validation runs before the saving check, so invalid input still shows an
                    // error while a save is in flight.
                    return@MoneyLogPrimaryButton
                }
                if (saving) return@MoneyLogPrimaryButton
                saving = true
                scope.launch {
                    // parsed and parsedDay are the values read at click time; the setters let the
                    // helper update this screen's state from inside the coroutine.
                    saveRecurringExpense(
                        repo = repo,
                        userId = userId,
                        name = name,
                        amount = parsed,
                        day = parsedDay,
                        isVariable = isVariable,
                        errorMessage = "No pude guardar. Revisa tu conexión.",
                        setError = { error = it },
                        setAdded = { added = it },
                        setSaving = { saving = it },
                        added = added,
                        afterSuccess = { clearForm() },
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
        )

        // The label depends only on whether added is empty: "No tengo ninguno" with nothing added,
        // "Listo, continuar" after at least one entry.
        MoneyLogSecondaryButton(
            text = if (added.isEmpty()) "No tengo ninguno" else "Listo, continuar",
            onClick = {
                scope.launch {
                    // Runs in the screen's coroutine scope and receives onDone, so the caller's
                    // callback is handed off only through this call.
                    finishRecurringOnboarding(userId, onDone)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
    }
}
