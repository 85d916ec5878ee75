/*
 * Shows a dialog asking which kind of off-payroll income is being recorded; each option button
 * only calls its matching callback, so the caller decides what happens next. The passed date
 * matters only for whether the thirteenth-month option appears.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import java.time.LocalDate

// Diálogo para elegir qué tipo de ingreso fuera de nómina se está registrando.
@Composable
fun ElegirIngresoFueraDeNomina(date: java.time.LocalDate, onDecimo: () -> Unit, onVacaciones: () -> Unit, onBono: () -> Unit, onOtro: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside and the Cancel button both call onDismiss; the confirm slot is left empty,
    // so picking an option is the only other way out.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("¿Qué entra exactamente?") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // El décimo solo se ofrece en abril, agosto y diciembre.
                if (date.monthValue in setOf(java.time.Month.APRIL.value, java.time.Month.AUGUST.value, java.time.Month.DECEMBER.value)) {
                    // For example, a date in August shows four options, while one in May shows
                    // only the last three.
                    MoneyLogSecondaryButton("Décimo tercer mes", onClick = onDecimo, modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp))
                }
                MoneyLogSecondaryButton("Vacaciones", onClick = onVacaciones, modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp))
                MoneyLogSecondaryButton("Bono o aguinaldo", onClick = onBono, modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp))
                // No bottom padding here, since this is the last option in the column.
                MoneyLogSecondaryButton("Otro: liquidación, una venta, un trabajo extra", onClick = onOtro, modifier = Modifier.fillMaxWidth())
            }
        },
    )
}
