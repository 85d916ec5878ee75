package com.zenlara.app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.notifications.AutostartSettings
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep

/**
 * The title and the failure text share this accent so both read as part of the same warning.
 */
private val WarnAccent = moneyLogPrimaryDeep

/**
 * Avisa de que en algunos teléfonos Android el sistema "mata" la app en
 * segundo plano y deja de llegarle la notificación del banco. En esos casos
 * hay que permitir el inicio automático, y eso lo tiene que activar el
 * usuario a mano desde los ajustes del propio teléfono.
 *
 * No se muestra nada si el teléfono no es de uno de esos fabricantes, o si
 * no se puede resolver la pantalla correspondiente — en ambos casos no hay
 * nada útil que ofrecer al usuario.
 */
@Composable
fun AutostartWarning(modifier: Modifier = Modifier) {
    // The context is captured by the remember block below and by the click handler; both need it
    // to resolve and launch the settings screen.
    val context = LocalContext.current

    // Se resuelve una sola vez: ¿es un teléfono de un fabricante agresivo Y
    // existe una pantalla de ajustes conocida para él?
    val showWarning = remember {
        // The vendor check runs first, so the intent lookup is skipped on phones from other
        // makers.
        AutostartSettings.isAggressiveVendor() &&
            AutostartSettings.intentOrNull(context) != null
    }
    // The early return comes before any other remember call, so the set of remembered slots stays
    // stable only because showWarning itself is remembered and never changes while this call stays
    // in the composition.
    if (!showWarning) return

    // Starts false so the fallback text stays hidden until a tap fails; after a successful open,
    // the next tap resets it to false.
    var failed by remember { mutableStateOf(false) }

    MoneyLogFormCard(modifier, 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icono3D("⚡", size = 28.dp, modifier = Modifier.padding(end = 8.dp))
            Text(
                "Tu teléfono cierra Yuto en segundo plano",
                style = MaterialTheme.typography.labelLarge,
                color = WarnAccent,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "Cuando eso pasa, Yuto deja de leer las notificaciones de tu banco " +
                "hasta que vuelvas a abrirlo. Activa el inicio automático y se " +
                "arregla para siempre - es una sola vez.",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Each tap calls open again, so a later success hides the manual instructions that an
        // earlier failure showed.
        MoneyLogSecondaryButton(
            text = "Activar inicio automático",
            onClick = { failed = !AutostartSettings.open(context) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        // Si no se pudo abrir la pantalla, lo decimos y damos un camino B
        // manual en vez de fallar en silencio.
        if (failed) {
            Text(
                "No se pudo abrir esa pantalla. Buscala en los ajustes de tu " +
                    "teléfono como \"Inicio automático\" o \"Autostart\", " +
                    "normalmente dentro de Seguridad o Batería, y activa Hey Yuto!.",
                style = MaterialTheme.typography.bodySmall,
                color = WarnAccent,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
