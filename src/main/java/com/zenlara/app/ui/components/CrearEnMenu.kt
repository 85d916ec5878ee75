/*
 * Provides two pieces for dropdown menus: a highlighted "create" row and a dialog that creates an
 * account. The dialog keeps its form in local Compose state (name, type key, balance text, a
 * saving flag and an error message). On confirm it checks the name, parses the balance, and saves
 * the account in a coroutine through AccountRepository. If the save succeeds it shows a toast and
 * passes the stored account to onCreated; if it fails it sets an error message.
 */
package com.zenlara.app.ui.components

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.theme.MoneyLogPrimary
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Renglón de acción para crear algo nuevo desde un menú desplegable, con un
 * separador opcional arriba.
 */
@Composable
fun ItemCrearEnMenu(
    texto: String,
    conSeparador: Boolean = true,
    onClick: () -> Unit
) {
    // The divider is drawn by default, so callers pass false only when the row must sit directly
    // under the previous item.
    if (conSeparador) HorizontalDivider()
    DropdownMenuItem(
        text = { Text(texto, color = MoneyLogPrimary, fontWeight = FontWeight.SemiBold) },
        onClick = onClick
    )
}

/**
 * Diálogo rápido para crear una cuenta con nombre, tipo y saldo inicial. Lo demás
 * (límite, corte, plan de pago) se pone después en Finanzas → Cuentas.
 */
@Composable
fun QuickAddAccountDialog(
    userId: String,
    onDismiss: () -> Unit,
    onCreated: (Account) -> Unit
) {
    val context = LocalContext.current
    // remember keeps a single repository instance across recompositions instead of building a new
    // one on each redraw.
    val repository = remember { AccountRepository() }
    val scope = rememberCoroutineScope()

    var nombre by remember { mutableStateOf("") }
    // The starting key "savings" matches the first option in tipos, so the Ahorro segment appears
    // selected when the dialog opens.
    var tipo by remember { mutableStateOf("savings") }
    var saldo by remember { mutableStateOf("") }
    // While true, the confirm button is disabled, which blocks a second tap from launching a
    // duplicate save while the first is still running.
    var guardando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    ToastOnError(error)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nueva cuenta") },
        text = {
            Column {
                OutlinedTextField(
                    value = nombre,
                    onValueChange = { nombre = it },
                    label = { Text("Nombre") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                // Each pair maps a stored key to its visible label. Only the key ("savings",
                // "credit" or "cash") is written to accountType.
                val tipos = listOf("savings" to "Ahorro", "credit" to "Tarjeta", "cash" to "Efectivo")
                MoneyLogSegmentedControl(
                    options = tipos,
                    selected = tipo,
                    onSelect = { tipo = it },
                    modifier = Modifier.padding(top = 8.dp)
                )

                // The label follows the selected type, so the same text field asks for a debt on a
                // card and for a balance otherwise.
                MoneyLogAmountField(
                    value = saldo,
                    onValueChange = { saldo = it },
                    label = if (tipo == "credit") "Cuánto debe hoy" else "Saldo de hoy",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )

                if (tipo == "credit") {
                    Text(
                        "El límite, el corte y el plan de pago se ponen después en Finanzas → Cuentas.",
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // En una tarjeta lo que se debe se guarda con el signo invertido;
                    // en cualquier otro tipo, el saldo tal cual lo escribiste.
                    if (nombre.isBlank()) {
                        // Returning from the click lambda skips the save entirely, and the dialog
                        // stays open with the typed values intact.
                        error = "Ponle un nombre a la cuenta."
                        return@TextButton
                    }
                    val saldoInicial = MoneyLogAmountFormat.toDoubleOrNull(saldo) ?: 0.0
                    guardando = true
                    scope.launch {
                        try {
                            val creada = repository.add(
                                Account(
                                    userId = userId,
                                    name = nombre.trim(),
                                    accountType = tipo,
                                    initialBalance = if (tipo == "credit") -saldoInicial else saldoInicial
                                )
                            )
                            MoneyLogToast.show(context, "Cuenta creada")
                            // The callback receives the account returned by the repository, not
                            // the local object built above. Closing the dialog is left to the
                            // caller.
                            onCreated(creada)
                        } catch (e: CancellationException) {
                            // Rethrowing lets coroutine cancellation propagate, instead of being
                            // reported to the user as a failed save.
                            throw e
                        } catch (e: Exception) {
                            Log.e("MoneyLog", "No se pudo crear la cuenta", LogSafe.of(e))
                            error = "No se pudo crear la cuenta."
                        } finally {
                            // Running in finally re-enables the button after either success or
                            // failure.
                            guardando = false
                        }
                    }
                },
                enabled = !guardando
            ) { Text("Crear") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
