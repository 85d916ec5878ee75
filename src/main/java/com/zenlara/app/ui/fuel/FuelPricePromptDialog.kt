/*
 * Shows an optional dialog asking what a liter of fuel cost. Typed text lives in one state string,
 * and a price is parsed from it on every recomposition. Save is enabled only while that price is
 * positive, and passes it to onSave. Dismissing or tapping the second button calls onDismiss
 * without saving. The dialog keeps no visibility state of its own, so closing it is up to the
 * caller.
 */
package com.zenlara.app.ui.fuel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Pregunta opcional por el precio del litro de combustible. Solo se puede guardar
 * un valor mayor que cero; si no lo llenan, se puede cerrar sin guardar.
 */
@Composable
fun FuelPricePromptDialog(
    merchant: String?,
    onDismiss: () -> Unit,
    onSave: (pricePerLiter: Double) -> Unit
) {
    // Raw typed text; remember keeps it across recompositions only while the dialog stays in
    // composition.
    var price by remember { mutableStateOf("") }
    // Accepts a comma as decimal separator, so "1023,5" becomes 1023.5, while "0", "-3" or "abc"
    // give null, which disables Save.
    val parsed = price.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("¿Cuánto se pagó por litro?") },
        text = {
            Column {
                // A null or blank merchant falls back to the text that does not name a merchant.
                Text(
                    text = if (merchant.isNullOrBlank()) {
                        "Opcional. Si lo anotas, la app puede decirte si el precio subió o bajó y cuánto te cambia al mes."
                    } else {
                        "Opcional, para el gasto de $merchant. Si lo anotas, la app puede decirte si el precio subió o bajó y cuánto te cambia al mes."
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                // Rebuilt on each recomposition with the cursor at the end, so the caret cannot
                // stay elsewhere; every edit is passed through precioDelLitro before it is stored.
                OutlinedTextField(
                    value = TextFieldValue(price, TextRange(price.length)),
                    onValueChange = { price = precioDelLitro(it.text) },
                    label = { Text("Por litro (CLP)") },
                    placeholder = { Text("1023") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { parsed?.let(onSave) }, enabled = parsed != null) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Ahora no") } }
    )
}
