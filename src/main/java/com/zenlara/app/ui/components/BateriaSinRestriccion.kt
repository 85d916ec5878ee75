package com.zenlara.app.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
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
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep

/**
 * Aviso de que Yuto tiene restricción de batería: Android pausa su proceso y
 * los avisos del banco esperan hasta que se abra la app. Se ve mientras haga
 * falta y se va sola cuando queda liberado (se revisa al volver a la app).
 */
@Composable
fun BateriaSinRestriccion(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The first value is read during composition so the card is right on the first frame, before
    // any resume event arrives.
    var restringida by remember { mutableStateOf(estaRestringida(context)) }
    DisposableEffect(lifecycle) {
        // Only ON_RESUME re-checks, because the user changes the setting in system settings and
        // comes back to the app; that return is a resume.
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) restringida = estaRestringida(context)
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps a discarded composition from writing state after
        // it leaves.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Once unrestricted nothing is drawn, so the card takes no space at all.
    if (!restringida) return

    MoneyLogFormCard(modifier = modifier, padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icono3D("\ud83d\udd0b", size = 28.dp, modifier = Modifier.padding(end = 8.dp))
            Text(
                text = "Tus compras pueden anotarse tarde",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = moneyLogPrimaryDeep
            )
        }
        Text(
            text = "Para ahorrar batería, tu teléfono pausa Yuto y los avisos del banco esperan hasta que la abras. Déjala sin restricción de batería y se anotan al momento. En Samsung, revisa también que no esté en \"Aplicaciones en suspensión\".",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp)
        )
        MoneyLogSecondaryButton(
            text = "Quitar restricción de batería",
            onClick = { abrirPermiso(context) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        )
    }
}

private fun estaRestringida(context: Context): Boolean {
    // A missing power service counts as unrestricted, so the card hides instead of asking for
    // something it cannot check.
    val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        ?: return false
    // Restricted means the package is not on the system's battery-optimization exemption list.
    return !power.isIgnoringBatteryOptimizations(context.packageName)
}

/** Intent directo al diálogo del sistema; si falla, cae al listado general
 *  de optimización de batería. */
internal fun abrirPermiso(context: Context) {
    val directo = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${context.packageName}")
    )
    // Starting the direct request can throw on some devices; falling back to the general list
    // still lets the user find the app.
    try {
        context.startActivity(directo)
    } catch (e: Exception) {
        try {
            context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        } catch (e2: Exception) {
            // El teléfono no deja ni abrir ajustes: no hay nada mejor que ofrecer.
        }
    }
}
