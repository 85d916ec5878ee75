/*
 * Shown after a password-recovery link opened a session: the user picks a new password, which
 * AuthRepository.updatePassword stores, and onDone clears the recovery flag so the app goes on.
 */
package com.zenlara.app.ui.auth

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.theme.FredokaTitle
import com.zenlara.app.ui.theme.MoneyLogPrimary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Keeps the two typed passwords, an error message and a busy flag in remembered state. A tap
 * checks that both fields match, then runs AuthRepository.updatePassword in a coroutine and calls
 * onDone only when that call returns without throwing.
 */
@Composable
fun ResetPasswordScreen(onDone: () -> Unit) {
    // The scope belongs to this composition, so leaving the screen cancels an update still in
    // flight. That cancellation reaches the CancellationException branch below.
    val scope = rememberCoroutineScope()
    // These use plain remember, not rememberSaveable, so the typed values, error and busy flag
    // start over if the activity is recreated.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The button is never disabled. This flag is what the click checks to drop repeat taps while a
    // save runs, and it also picks the button label.
    var loading by remember { mutableStateOf(false) }
    Column(Modifier.padding(24.dp)) {
        Text(
            "Elige una contraseña nueva",
            style = MaterialTheme.typography.headlineSmall,
            fontFamily = FredokaTitle,
            fontWeight = FontWeight.SemiBold,
            color = MoneyLogPrimary,
        )
        MoneyLogFormCard(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Contraseña nueva") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = confirm,
                onValueChange = { confirm = it },
                label = { Text("Repite la contraseña") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            error?.let { Text(it, modifier = Modifier.padding(top = 4.dp)) }
            MoneyLogPrimaryButton(
                text = if (loading) "Guardando…" else "Guardar contraseña",
                onClick = {
                    if (loading) return@MoneyLogPrimaryButton
                    if (password != confirm) {
                        error = "Las contraseñas no coinciden."
                        return@MoneyLogPrimaryButton
                    }
                    loading = true
                    scope.launch {
                        // Cleared inside the coroutine, so an earlier mismatch or failure message
                        // disappears as soon as a save starts.
                        error = null
                        try {
                            AuthRepository().updatePassword(password)
                            onDone()
                        } catch (e: CancellationException) {
                            // This must stay ahead of the generic catch, or a cancelled save would
                            // be shown as a failed password change.
                            throw e
                        } catch (e: Exception) {
                            Log.e("MoneyLog", "No se pudo cambiar la contraseña", LogSafe.of(e))
                            error = "No se pudo cambiar la contraseña."
                        } finally {
                            // Runs on success, failure and cancellation alike, so the label always
                            // returns to its idle text.
                            loading = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
        }
    }
}
