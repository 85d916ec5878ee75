package com.zenlara.app.ui.home

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.ui.components.MoneyLogFormCard

// ─── Tarjetas de la pestaña Inicio ───────────────

@Composable
internal fun CobrosPorConfirmarCard(
    pendientes: List<CobrosPorConfirmar.Pendiente>,
    onSeCobro: (CobrosPorConfirmar.Pendiente) -> Unit,
    onOtroMonto: (CobrosPorConfirmar.Pendiente) -> Unit,
    onNoSeCobro: (CobrosPorConfirmar.Pendiente) -> Unit,
) {
    // Spanish locale so the month is abbreviated in Spanish; the "d" pattern gives the day without
    // a leading zero.
    val fmt = java.time.format.DateTimeFormatter
        .ofPattern("d MMM", java.util.Locale("es"))
    MoneyLogFormCard(modifier = Modifier.padding(horizontal = 12.dp), 16.dp) {
        Text("Cobros por confirmar", style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
        Text(
            "Ya pasó su día y no se anotó. No se descuentan hasta que confirmes.",
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
        // One block per pending charge; with an empty list only the title and explanation are
        // shown.
        pendientes.forEach { p ->
            Spacer(Modifier.height(10.dp))
            Text(
                text = "${p.recurrente.name.trim()} · ${MoneyFormat.signed(p.monto)} · ${p.fecha.format(fmt)}",
                fontWeight = FontWeight.SemiBold,
            )
            // Scrolls sideways so up to three buttons stay reachable on narrow screens instead of
            // being clipped.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Los recurrentes de monto variable no se pueden confirmar con el monto guardado
                if (!p.recurrente.isVariable) {
                    TextButton(onClick = { onSeCobro(p) }) { Text("Se cobró") }
                }
                // Always shown: for variable recurrences it is the only way to confirm, hence the
                // different label.
                TextButton(onClick = { onOtroMonto(p) }) {
                    Text(if (p.recurrente.isVariable) "Confirmar cobro" else "Otro monto")
                }
                TextButton(onClick = { onNoSeCobro(p) }) { Text("No se cobró") }
            }
        }
    }
}
