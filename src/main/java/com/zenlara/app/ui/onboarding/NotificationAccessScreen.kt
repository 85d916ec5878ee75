/*
 * Onboarding screen that asks for notification-listener access so bank purchase alerts can be
 * recorded automatically. NotificationAccessScreen lays out a scrollable column with a heading, a
 * mascot bubble and a card of three Punto rows explaining the scope. The card's primary button
 * hands the composition's Context to abrirAccesoANotificaciones, which opens the system settings.
 * The secondary button only calls onAhoraNo, so the caller decides where to go next; the screen
 * itself never checks whether access was granted. Autostart and battery components follow at the
 * bottom.
 */
package com.zenlara.app.ui.onboarding

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.notifications.TransactionNotificationListenerService
import com.zenlara.app.ui.common.MascotSpeechBubble
import com.zenlara.app.ui.components.AutostartWarning
import com.zenlara.app.ui.components.BateriaSinRestriccion
import com.zenlara.app.ui.components.Icono3D
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.theme.fredokaTitle
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep

@Composable
fun NotificationAccessScreen(onAhoraNo: () -> Unit) {
    // Read once during composition, because the onClick lambda runs outside composition, where
    // LocalContext.current cannot be read.
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(
            "Yo anoto tus compras",
            color = moneyLogPrimary,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fredokaTitle,
            style = MaterialTheme.typography.headlineSmall,
        )
        MascotSpeechBubble(
            text = "Cuando tu banco te avisa de una compra, la anoto por ti. " +
                "Para eso necesito leer esos avisos.",
            modifier = Modifier.padding(vertical = 8.dp),
        )

        MoneyLogFormCard {
            Punto(
                "🏦", "Solo los avisos de tu banco",
                "Los demás (mensajes, redes, correos) se ignoran.",
            )
            Punto(
                "🔒", "Se quedan contigo",
                "El aviso se guarda en tu cuenta y solo tú lo ves.",
            )
            Punto(
                "↩️", "Lo puedes quitar cuando quieras",
                "En los ajustes de tu teléfono, en Acceso a notificaciones.",
            )
            Text(
                "Se abre una pantalla del teléfono: activa Hey Yuto! y vuelve con la flecha de atrás.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 12.dp),
            )
            MoneyLogPrimaryButton(
                text = "Dar acceso",
                onClick = { abrirAccesoANotificaciones(context) },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
        }

        // Passed through unchanged, so skipping leaves the listener permission untouched.
        MoneyLogSecondaryButton(
            text = "Ahora no, anoto a mano",
            onClick = onAhoraNo,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )

        AutostartWarning(Modifier.padding(top = 16.dp))
        BateriaSinRestriccion(Modifier.padding(top = 16.dp))
    }
}

@Composable
fun Punto(icono: String, titulo: String, detalle: String) {
    // CenterVertically keeps the 36dp icon centred against the two-line title and detail column,
    // whatever the text heights.
    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icono3D(icono, size = 36.dp, modifier = Modifier.padding(end = 12.dp))
        Column {
            Text(
                titulo,
                color = moneyLogPrimaryDeep,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(detalle, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Abre el ajuste de nuestro servicio en vez de la lista del sistema:
 * en Android 11+ se pasa el ComponentName en el extra.
 * Si eso falla, cae a la lista genérica.
 */
fun abrirAccesoANotificaciones(context: Context) {
    // R is API 30, the first level where the per-listener detail screen and its component-name
    // extra exist; older devices go straight to the generic list below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Catches failures such as no activity handling the detail action on a given device. The
        // return skips the fallback only when the launch succeeded.
        try {
            context.startActivity(
                Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS").putExtra(
                    "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                    ComponentName(context, TransactionNotificationListenerService::class.java)
                        .flattenToString(),
                ),
            )
            return
        } catch (_: Exception) {
            // caemos a la lista genérica de abajo
        }
    }
    // Reached on API levels below 30 or after the detail launch threw. This call has no try, so
    // any failure here propagates to the button's click handler.
    context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
}
