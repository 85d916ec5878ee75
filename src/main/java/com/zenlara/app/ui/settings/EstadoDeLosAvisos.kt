/*
 * Shows a card saying whether push notices are reaching this phone. It reads SaludDelPush.estado
 * once a minute and turns each of its three states into a title, a detail sentence and a colour
 * pair. A Column then draws these on the state's background, with the hour counts worded by horas.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenlara.app.push.SaludDelPush

import kotlinx.coroutines.delay

/**
 * El estado de los avisos que este teléfono recibe, según lo registrado en [SaludDelPush].
 *
 * Repasa el registro cada minuto para que las horas mostradas avancen solas y para
 * captar llegadas nuevas sin tener que volver a abrir la pantalla.
 */
@Composable
fun EstadoDeLosAvisos(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on context, so a new context restarts the loop. The loop is cancelled when the
    // composable leaves the composition, so the endless while stops with it.
    val estado by produceState<SaludDelPush.Estado?>(initialValue = null, context) {
        while (true) {
            value = SaludDelPush.estado(context)
            // The first read happens before the first wait, so only later refreshes are delayed by
            // a minute.
            delay(60_000L)
        }
    }
    // While the first value is still null, nothing is drawn at all.
    val e = estado ?: return

    // The when has no else, so every Estado case must have a branch here. For Llegando, horas = 0
    // gives "less than an hour" and 5 gives "5 horas".
    val (titulo, detalle, colores) = when (e) {
        is SaludDelPush.Estado.Llegando -> Triple(
            "Los avisos están llegando",
            if (e.horas < 1L) "El último llegó hace menos de una hora."
            else "El último llegó hace ${horas(e.horas)}.",
            VERDE,
        )

        // Sin ningún aviso todavía: se presenta como teléfono nuevo, no como una falla.
        SaludDelPush.Estado.Esperando -> Triple(
            "Esperando el primer aviso",
            "Este teléfono todavía no ha recibido ninguno. El resumen de la noche llega a las 9:00pm; mañana esto ya debería decir que están llegando.",
            GRIS,
        )

        is SaludDelPush.Estado.Callado -> Triple(
            "Los avisos no están llegando",
            "Hace ${horas(e.horas)} que no llega ninguno, y debería llegar uno cada noche. Si a alguien más del grupo le pasa igual, es del servidor; si solo a ti, es de este teléfono.",
            NARANJA,
        )
    }

    // The first padding lies outside the background, leaving 24dp of margin at each side. The 12dp
    // padding after it is inside the coloured card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .background(colores.fondo, RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(
            titulo,
            fontWeight = FontWeight.Bold,
            color = colores.texto,
            style = MaterialTheme.typography.labelLarge,
        )
        // The detail text takes no colour from ColorDeEstado and keeps the theme's default.
        Text(
            detalle,
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

private data class ColorDeEstado(val fondo: Color, val texto: Color)

/**
 * Only 1 gets the singular, so horas(1) is "1 hora" and horas(0) is "0 horas".
 */
private fun horas(n: Long): String =
    if (n == 1L) "1 hora" else "$n horas"

private val VERDE = ColorDeEstado(fondo = Color(0xFFF1F8F2), texto = Color(0xFF2E7D32))
private val GRIS = ColorDeEstado(fondo = Color(0xFFF2F2F5), texto = Color(0xFF5B5B66))
private val NARANJA = ColorDeEstado(fondo = Color(0xFFFFF1E6), texto = Color(0xFFB35309))
