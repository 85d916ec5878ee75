/*
 * Shows a card inviting the user to grant notification access, and hides it once the app's package
 * appears in the system setting of enabled notification listeners. One Boolean state holds the
 * answer: a direct check seeds it, and a lifecycle observer refreshes it. Tapping the button hands
 * off to abrirAccesoANotificaciones, and the observer picks up the result when the screen resumes.
 */
package com.zenlara.app.ui.components

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zenlara.app.ui.onboarding.abrirAccesoANotificaciones
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep

// Tarjeta que pide acceso a las notificaciones. Si Yuto ya tiene permiso,
// la tarjeta no se muestra.
//
// Volvemos a mirar en cada ON_RESUME, por si la persona se fue a activarlo
// desde ajustes y volvió.
@Composable
fun ActivarLecturaAutomatica(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // remember keeps the first check across recompositions, so after that only the observer
    // updates this state.
    var sinAcceso by remember { mutableStateOf(!tieneAcceso(context)) }

    // Keying on the lifecycle means a new lifecycle owner gets a fresh observer, and onDispose
    // removes the old one so it is not left attached.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) {
                // Writing the state triggers recomposition, so the card appears or disappears
                // without any other call.
                sinAcceso = !tieneAcceso(context)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The effect is declared above this return, so the observer stays active while the card is
    // hidden.
    if (!sinAcceso) return

    MoneyLogFormCard(modifier, 16.dp) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icono3D("🏦", modifier = Modifier.padding(end = 8.dp), size = 28.dp)
            Text(
                "Yuto anota tus compras",
                style = MaterialTheme.typography.labelLarge,
                color = moneyLogPrimaryDeep,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "Si le das acceso a tus notificaciones, Yuto anota cada compra que tu banco te avise. Solo lee los avisos de tu banco; los demás se ignoran.",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
        MoneyLogSecondaryButton(
            text = "Dar acceso",
            onClick = { abrirAccesoANotificaciones(context) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
    }
}

/**
 * Reads the secure setting string directly rather than calling a permission API.
 */
private fun tieneAcceso(context: Context): Boolean {
    val activos = Settings.Secure.getString(
        context.contentResolver,
        "enabled_notification_listeners",
    )
    // A null setting means no listener is enabled, which gives false. Otherwise a substring match
    // on the package name is enough to find this app's entry.
    return activos != null && activos.contains(context.packageName)
}
