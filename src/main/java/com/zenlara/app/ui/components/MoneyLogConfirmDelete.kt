package com.zenlara.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.ui.theme.MoneyLogDanger

/**
 * Pide confirmación antes de borrar. Devuelve la función que abre la pregunta con lo que se va a
 * borrar y la acción que lo borra; la acción corre solo si se confirma.
 */
@Composable
fun rememberConfirmarBorrado(): (String, () -> Unit) -> Unit {
    val pendienteState = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val strings = LocalStrings.current
    // Drops the pending delete request without running it.
    val descartar = {
        // Null means no request is pending; the stored action is discarded and never invoked here.
        pendienteState.value = null
    }
    pendienteState.value?.let { (que, accion) ->
        AlertDialog(
            onDismissRequest = descartar,
            title = { Text("¿Eliminar $que?") },
            text = { Text("Esto no se puede deshacer.") },
            confirmButton = {
                // Closes the pending delete request, then runs its action.
                TextButton(onClick = {
                    // Cleared before the action runs, so the request is already closed if the action throws,
                    // and a request the action sets is not overwritten.
                    pendienteState.value = null
                    accion.invoke()
                }) {
                    Text(strings.deleteLabel, color = MoneyLogDanger)
                }
            },
            dismissButton = {
                TextButton(onClick = descartar) { Text(strings.cancelButton) }
            },
        )
    }
    return remember { { que, accion -> pendienteState.value = que to accion } }
}
