/*
 * Shows a sign-out button and a red delete-account text button, and each one only sets a flag that
 * opens its own confirmation dialog. Confirming sign-out launches a coroutine that calls the
 * Supabase signOut and then SaludoDeAviso.guardar with null. It then clears SnapshotCache and
 * calls onSignedOut. Confirming deletion invokes the "delete-account" backend function and runs
 * the same local cleanup only after a 2xx reply, then closes the dialog and calls
 * onAccountDeleted. Delete failures put a message in the error state, and the deleting flag locks
 * the delete dialog while the request runs.
 */
package com.zenlara.app.ui.settings

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenlara.app.R
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.SnapshotCache
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.notifications.SaludoDeAviso
import com.zenlara.app.ui.components.ToastOnError
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Zona peligrosa de la cuenta: cerrar sesión y eliminar la cuenta.
 */
@Composable
fun AccountDangerZoneScreen(
    onSignedOut: () -> Unit,
    onAccountDeleted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These flags are held by remember, so they survive recomposition but reset when the screen
    // leaves composition.
    var showSignOutConfirm by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // True only while a delete request is in flight. It disables both delete-dialog buttons,
    // blocks dismissal and switches the labels.
    var deleting by remember { mutableStateOf(false) }
    // Null means there is no message. Only the delete path sets it, and each new delete attempt
    // clears it back to null.
    var error by remember { mutableStateOf<String?>(null) }
    // The same error value feeds ToastOnError here and the inline Text below.
    ToastOnError(error)
    Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        com.zenlara.app.ui.components.MoneyLogSecondaryButton(
            text = "Cerrar sesión",
            onClick = { showSignOutConfirm = true },
            modifier = Modifier.fillMaxWidth(),
        )
        // This text sits under the sign-out button, even though only a failed deletion produces
        // it.
        error?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        Spacer(Modifier.padding(top = 8.dp))
        // Sin padding horizontal: el texto queda alineado con el borde de la columna.
        TextButton(
            onClick = { showDeleteConfirm = true },
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
        ) {
            // The label follows the deleting flag, so it reads "Eliminando cuenta…" while the
            // dialog's request runs.
            Text(
                if (deleting) "Eliminando cuenta…" else "Eliminar mi cuenta",
                color = Color(0xFFC62828),
            )
        }
    }

    if (showSignOutConfirm) {
        AlertDialog(
            onDismissRequest = { showSignOutConfirm = false },
            title = { Text(stringResource(R.string.title_sign_out_confirm)) },
            text = { Text(stringResource(R.string.body_sign_out_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    showSignOutConfirm = false
                    // Se cierra la sesión de Supabase antes de borrar el caché.
                    scope.launch {
                        // If signOut throws, the failure is only logged, and the cache clear and
                        // navigation below still run.
                        try {
                            SupabaseClientProvider.client.auth.signOut()
                            // This call is skipped when signOut throws, because it sits inside the
                            // same try block.
                            SaludoDeAviso.guardar(context, null)
                        } catch (e: Exception) {
                            Log.e("MoneyLog", "No se pudo cerrar sesión", LogSafe.of(e))
                        }
                        // El caché local se borra antes de navegar.
                        SnapshotCache.clear(context, null)
                        onSignedOut()
                    }
                }) { Text(stringResource(R.string.action_sign_out)) }
            },
            dismissButton = {
                TextButton(onClick = { showSignOutConfirm = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )
    }

    if (showDeleteConfirm) {
        // While deleting is true, taps outside the dialog and the back action are ignored, so the
        // dialog stays open until the request ends.
        AlertDialog(
            onDismissRequest = { if (!deleting) showDeleteConfirm = false },
            title = { Text(stringResource(R.string.title_delete_account_confirm)) },
            text = {
                Text(stringResource(R.string.body_delete_account_confirm))
            },
            confirmButton = {
                TextButton(
                    enabled = !deleting,
                    onClick = {
                        scope.launch {
                            // Both values are set before the network call, so an earlier message
                            // disappears and the buttons disable at once.
                            deleting = true; error = null
                            try {
                                // No se elimina nada local hasta que el backend
                                // confirme el borrado.
                                val response = SupabaseClientProvider.client.functions
                                    .invoke(function = "delete-account")
                                // Any 2xx counts as success, so 200 and 204 both pass. A 401 or
                                // 500 falls to the else branch, and nothing local is touched.
                                if (response.status.value in 200..299) {
                                    // This inner try keeps a local cleanup failure from being
                                    // reported as a failed deletion after the server has already
                                    // confirmed it.
                                    try {
                                        SupabaseClientProvider.client.auth.signOut()
                                        SaludoDeAviso.guardar(context, null)
                                    } catch (e: Exception) {
                                        Log.e("MoneyLog", "No se pudo limpiar la sesión local tras borrar la cuenta", LogSafe.of(e))
                                    }
                                    SnapshotCache.clear(context, null)
                                    // The dialog is hidden before the caller is told, so it is not
                                    // left open during navigation.
                                    showDeleteConfirm = false
                                    onAccountDeleted()
                                } else {
                                    error = "No se pudo eliminar la cuenta."
                                }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // Network and other exceptions are logged through LogSafe.of and
                                // shown as the same message as a non-2xx reply. The finally resets
                                // deleting on every path.
                                Log.e("MoneyLog", "No se pudo eliminar la cuenta", LogSafe.of(e))
                                error = "No se pudo eliminar la cuenta."
                            } finally { deleting = false }
                        }
                    },
                ) {
                    // This confirm label also reflects the deleting flag.
                    Text(if (deleting) "Eliminando…" else "Sí, eliminar todo", color = Color(0xFFC62828))
                }
            },
            dismissButton = {
                TextButton(enabled = !deleting, onClick = { showDeleteConfirm = false }) { Text(stringResource(R.string.action_cancel_keep_account)) }
            },
        )
    }
}
