/*
 * Shows the whole authentication flow as one composable: the value of `mode` picks whether the
 * start choice, the sign-in form, the password-reset form or the sign-up form is drawn below a
 * fixed header. Each form's button launches a coroutine on the screen's scope. That coroutine
 * calls AuthRepository, sets `loading` and `error` around the call and, once a session exists,
 * makes sure the profile has a username through ProfileRepository before calling
 * `onAuthenticated`. Email, password, username, error and loading are single states shared by
 * every mode, so typed values carry over when switching forms. A remembered email is read from
 * private preferences on first composition and written back after each successful sign-in.
 */
package com.zenlara.app.ui.auth

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlara.app.R
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.settings.EnlacesLegales
import com.zenlara.app.ui.theme.FredokaTitle
import com.zenlara.app.ui.theme.MoneyLogPrimary
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.exception.AuthRestException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CancellationException

// Traduce los errores de Supabase Auth (en inglés) a mensajes en español para el usuario.
private fun authErrorMessage(e: Exception, fallback: String): String {
    // Only an AuthRestException with a non-null message is inspected. Any other exception type, or
    // a null message, returns the caller's fallback unchanged.
    val raw = (e as? AuthRestException)?.message
        ?: return fallback
    // Cases are tested top to bottom as case-insensitive substring matches, and the first hit
    // wins. For example, "Invalid login credentials" becomes "Correo o contraseña incorrectos.",
    // while an unmatched message such as a password-length complaint is shown raw, in the server's
    // original language.
    return when {
        raw.contains("rate limit", ignoreCase = true) ->
            "Se alcanzó el límite de correos que Supabase puede mandar por hora. Espera un rato antes de volver a intentar."
        raw.contains("already registered", ignoreCase = true) ->
            "Ya existe una cuenta con ese correo."
        raw.contains("invalid login credentials", ignoreCase = true) ->
            "Correo o contraseña incorrectos."
        else -> raw
    }
}

/**
 * `onAuthenticated` runs only after a successful sign-in, or a sign-up that returned a session,
 * and only after the username step has finished without throwing. `startInLoginMode` skips the
 * start choice and adds the confirmed-email notice to the sign-in form.
 */
@Composable
fun AuthScreen(onAuthenticated: () -> Unit, startInLoginMode: Boolean = false) {
    // Both repositories are remembered, so recomposition reuses the same instances for as long as
    // this screen stays in composition.
    val repository = remember { AuthRepository() }
    val profileRepository = remember { ProfileRepository() }
    // The scope is tied to this composition. Leaving the screen cancels any in-flight auth call,
    // which is why every launched block rethrows CancellationException instead of reporting it.
    val scope = rememberCoroutineScope()

    val authContext = LocalContext.current
    // This private preferences file is only used here for the "remembered_email" key. `remember`
    // keeps the lookup from running again on every recomposition.
    val prefs = remember { authContext.getSharedPreferences("moneylog_auth", android.content.Context.MODE_PRIVATE) }

    // null shows the choice between signing in and creating an account;
    // `startInLoginMode = true` opens straight on the sign-in form.
    var mode by remember { mutableStateOf<AuthMode?>(if (startInLoginMode) AuthMode.LOGIN else null) }
    // Read once, when the screen first composes. A later write to the preference does not change
    // this field until the screen is composed again. When the key is absent the field starts as an
    // empty string, and `?: ""` also covers a null return.
    var email by remember { mutableStateOf(prefs.getString("remembered_email", "") ?: "") }
    var password by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    // Defaults to checked, so unless the user unticks the box, the session the SDK stores survives
    // a restart of the app.
    var rememberMe by remember { mutableStateOf(true) }
    // One flag serves both the sign-in and sign-up password fields, so a password revealed in one
    // form stays revealed after switching to the other.
    var passwordVisible by remember { mutableStateOf(false) }
    // Holds both real errors and informational notices, such as the account-created message. Any
    // of them is drawn inline by whichever form is showing and also passed to ToastOnError above.
    var error by remember { mutableStateOf<String?>(null) }
    ToastOnError(error)
    // Set to true at the start of each launched call and reset in `finally`, so it returns to
    // false after success, failure, an early `return@launch` and cancellation. It changes the
    // button labels and keeps a second sign-in from starting while one is pending.
    var loading by remember { mutableStateOf(false) }
    // Whether the reset email was sent. Kept separate from `error` so the
    // neutral wording can be shown, which does not reveal whether the
    // address is registered.
    var resetLinkSent by remember { mutableStateOf(false) }
    // Supplies the localized label for the username field. All other texts on this screen are
    // literal Spanish strings.
    val strings = LocalStrings.current

    // The vertical scroll lets the tallest form, sign-up with its legal links, still be reached on
    // short screens or with the keyboard open. Arrangement.Center centres the content when it
    // fits.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo and the three text lines after it are drawn above every mode, so switching
        // modes only replaces what follows the `when` below.
        Image(
            painter = painterResource(id = R.mipmap.ic_launcher_art),
            contentDescription = "Logo de Hey Yuto",
            modifier = Modifier
                .padding(bottom = 8.dp)
                .size(96.dp),
        )
        Text(
            "Hey Yuto",
            fontSize = 28.sp,
            color = MoneyLogPrimary,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FredokaTitle,
        )
        Text(
            "Tu copiloto de finanzas",
            style = MaterialTheme.typography.bodyMedium,
            color = MoneyLogPrimaryDeep,
        )
        Text(
            "antes MoneyLog",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 24.dp),
        )
        // A null `mode` is the start choice. Every button that changes `mode` also clears `error`,
        // so a message from one form is not carried into the next.
        when (mode) {
            null -> {
                MoneyLogPrimaryButton(
                    text = "Iniciar sesión",
                    onClick = { mode = AuthMode.LOGIN; error = null },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "¿No tienes cuenta?",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
                )
                MoneyLogSecondaryButton(
                    text = "Crear cuenta",
                    onClick = { mode = AuthMode.SIGNUP; error = null },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            AuthMode.LOGIN -> {
                // The email is already confirmed, so prompt a sign-in.
                if (startInLoginMode) {
                    Text(
                        "Tu correo ya quedó confirmado — inicia sesión.",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                MoneyLogFormCard(Modifier.fillMaxWidth()) {
                    // Shares the `email` state with the reset and sign-up forms. It starts with
                    // the remembered address when one exists.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = { Text("Correo") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrect = false, keyboardType = KeyboardType.Email),
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Contraseña") },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrect = false, keyboardType = KeyboardType.Password),
                        trailingIcon = {
                            val icon = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility
                            val description = if (passwordVisible) "Ocultar contraseña" else "Mostrar contraseña"
                            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                Icon(icon, contentDescription = description)
                            }
                        },
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(top = 4.dp),
                    ) {
                        // Only the value at the moment sign-in succeeds matters. Toggling the box
                        // afterwards has no effect on a session that is already open.
                        Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                        Text("Recordarme en este celular", style = MaterialTheme.typography.bodySmall)
                    }
                    error?.let { Text(it, modifier = Modifier.padding(top = 4.dp)) }
                    // Steps run in this order: authenticate, save the email, drop the stored
                    // session when "remember me" is off, read the user id, ensure the username,
                    // then hand off. A throw at any step skips the rest and shows an error
                    // instead. The email is saved whether or not the box is ticked.
                    fun signIn() {
                        if (loading) return
                        loading = true
                        scope.launch {
                            error = null
                            try {
                                repository.signIn(email, password)
                                // No almacenamos contraseñas; solo recordamos el correo.
                                // (la sesión ya la persiste el SDK automáticamente)
                                prefs.edit().putString("remembered_email", email).apply()
                                // Cuando el usuario NO marca "recordarme", borramos la
                                // sesión persistida: al cerrar la app tendrá que volver a
                                // iniciar sesión. La sesión sigue viva en memoria durante
                                // esta ejecución, así que no cierra la sesión al entrar.
                                if (!rememberMe) {
                                    SupabaseClientProvider.client.auth.sessionManager.deleteSession()
                                }
                                // Read after the possible deleteSession call; the comment above
                                // explains why the session is still in memory. A null id leaves
                                // the user on this form with a generic message.
                                val userId = repository.currentUserId()
                                if (userId == null) {
                                    // signIn returned without a session.
                                    error = "No se pudo iniciar sesión."
                                } else {
                                    // Make sure the profile has a username, passing the one
                                    // stored in the auth user metadata at sign-up, if any.
                                    val pendingUsername = (SupabaseClientProvider.client
                                        .auth.currentUserOrNull()
                                        ?.userMetadata?.get("username") as? JsonPrimitive)
                                        ?.takeIf { it.isString }?.content
                                    // If this throws, the catch below shows an error and
                                    // `onAuthenticated` is not called, even though sign-in already
                                    // succeeded and the remembered email was already written. With
                                    // no username in the metadata, `pendingUsername` is null and
                                    // the email is passed alongside it.
                                    profileRepository.ensureUsername(userId, email, pendingUsername)
                                    onAuthenticated()
                                }
                            } catch (e: CancellationException) {
                                // Rethrown so that leaving the screen mid-request does not log or
                                // show an error. The `finally` block still resets `loading`.
                                throw e
                            } catch (e: Exception) {
                                Log.e("MoneyLog", "No se pudo iniciar sesión", LogSafe.of(e))
                                // An unrecognised AuthRestException shows its own message. Any
                                // other exception shows this fallback text.
                                error = authErrorMessage(e, "No se pudo iniciar sesión.")
                            } finally {
                                loading = false
                            }
                        }
                    }
                    // The label switches while `loading` is true, and `signIn` ignores taps
                    // during that time.
                    MoneyLogPrimaryButton(
                        text = if (loading) "Iniciando sesión…" else "Iniciar sesión",
                        onClick = { signIn() },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    )
                    // Resets `resetLinkSent` so the reset screen opens on its input form rather
                    // than a confirmation from an earlier visit. The typed email is kept and
                    // prefills that form.
                    TextButton(
                        onClick = {
                            mode = AuthMode.FORGOT_PASSWORD
                            error = null
                            resetLinkSent = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("¿Olvidaste tu contraseña?") }
                }
                // Returns to the start choice but keeps email and password, so they are still
                // filled in if the user picks a form again.
                TextButton(
                    onClick = { mode = null; error = null },
                ) { Text("Volver") }
            }
            AuthMode.FORGOT_PASSWORD -> {
                // Recuperación de contraseña: Supabase manda al correo un enlace
                // para elegir una contraseña nueva.
                MoneyLogFormCard(Modifier.fillMaxWidth()) {
                    // Once the link is sent, the email field and button are hidden. Only the
                    // "Volver al inicio de sesión" button below clears the flag again.
                    if (resetLinkSent) {
                        // Neutral wording: same message whether or not the
                        // address is registered, so the screen can't be used
                        // to probe which emails have an account.
                        Text(
                            "Si ese correo tiene una cuenta, te mandamos un enlace " +
                                "para elegir una contraseña nueva. Revisa tu bandeja " +
                                "(y spam) y ábrelo desde este celular.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        Text(
                            "Escribe el correo de tu cuenta y te mandamos un enlace para " +
                                "elegir una contraseña nueva.",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text("Correo") },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrect = false, keyboardType = KeyboardType.Email),
                        )
                        error?.let { Text(it, modifier = Modifier.padding(top = 4.dp)) }
                        // `resetLinkSent` is cleared before the request and set only if
                        // sendPasswordReset returns without throwing. The email is passed exactly
                        // as typed, with no trimming or format check here.
                        fun sendReset() {
                            scope.launch {
                                loading = true
                                error = null
                                resetLinkSent = false
                                try {
                                    repository.sendPasswordReset(email)
                                    resetLinkSent = true
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    Log.e("MoneyLog", "No se pudo enviar el enlace", LogSafe.of(e))
                                    // `resetLinkSent` stays false on failure, so the input form
                                    // remains visible with the mapped message under it.
                                    error = authErrorMessage(e, "No se pudo enviar el enlace.")
                                } finally {
                                    loading = false
                                }
                            }
                        }
                        MoneyLogPrimaryButton(
                            text = if (loading) "Enviando…" else "Enviar enlace",
                            onClick = { sendReset() },
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        )
                    }
                }
                // Clears `resetLinkSent` so the next trip to the reset screen starts on the form.
                // `email` is kept for the sign-in form.
                TextButton(
                    onClick = { mode = AuthMode.LOGIN; error = null; resetLinkSent = false },
                ) { Text("Volver al inicio de sesión") }
            }
            AuthMode.SIGNUP -> {
                MoneyLogFormCard(Modifier.fillMaxWidth()) {
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = { Text("Correo") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrect = false, keyboardType = KeyboardType.Email),
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Contraseña") },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrect = false, keyboardType = KeyboardType.Password),
                        trailingIcon = {
                            val icon = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility
                            val description = if (passwordVisible) "Ocultar contraseña" else "Mostrar contraseña"
                            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                Icon(icon, contentDescription = description)
                            }
                        },
                    )
                    // The username is checked for blankness in `signUp` below. Its surrounding
                    // whitespace is trimmed only when it is sent.
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        label = { Text(strings.usernameSection) },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    error?.let { Text(it, modifier = Modifier.padding(top = 4.dp)) }
                    // Acceptance of the legal documents, shown above the sign-up button.
                    EnlacesLegales(
                        prefijo = "Al crear tu cuenta aceptas estos documentos:",
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // Runs synchronously up to `scope.launch`. The blank check and its early
                    // return happen on the click itself, before any request is made or `loading`
                    // is set; a tap while `loading` is true is ignored.
                    fun signUp() {
                        // Validate the username before launching, keeping the form filled.
                        if (username.isBlank()) {
                            error = "Elige un nombre de usuario."
                            // Returns from the local function, not from a coroutine. No request is
                            // sent and `loading` never changes.
                            return
                        }
                        if (loading) return
                        loading = true
                        scope.launch {
                            error = null
                            try {
                                // Without a session after signUp the email must be
                                // confirmed first: switch to sign-in and show a notice.
                                // The chosen username is passed along with the account.
                                val chosenUsername = username.trim()
                                // `chosenUsername` is the trimmed text; for example, "  ana " is
                                // sent as "ana". The same trimmed value is inserted below when a
                                // session is returned.
                                repository.signUp(email, password, chosenUsername)
                                val userId = repository.currentUserId()
                                // A null id here means the account exists but has no session yet.
                                // The notice is put in `error` so that the sign-in form draws it
                                // inline. Email and password stay filled for the sign-in after
                                // confirming. The `finally` still runs on `return@launch`.
                                if (userId == null) {
                                    mode = AuthMode.LOGIN
                                    error = "Cuenta creada. Revisa tu correo, confirma, y vuelve aquí a iniciar sesión."
                                    return@launch
                                }
                                // Used only when sign-up returned a session straight away.
                                // Accounts that have to confirm their email get their username
                                // through ensureUsername during a later sign-in instead.
                                profileRepository.insertUsername(userId, username.trim())
                                // Called only after the username insert returns. If the insert
                                // throws, the new session exists but the screen stays on the
                                // sign-up form with an error.
                                onAuthenticated()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Log.e("MoneyLog", "No se pudo crear la cuenta", LogSafe.of(e))
                                // An "already registered" server message becomes the Spanish
                                // duplicate-account text. Other unrecognised messages are shown as
                                // the server sent them.
                                error = authErrorMessage(e, "No se pudo crear la cuenta.")
                            } finally {
                                loading = false
                            }
                        }
                    }
                    // As with sign-in, the label reflects `loading` and `signUp` ignores taps
                    // during that time.
                    MoneyLogPrimaryButton(
                        text = if (loading) "Creando cuenta…" else "Crear cuenta",
                        onClick = { signUp() },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    )
                }
                // Goes back to the start choice without clearing the typed fields. A pending
                // sign-up notice is cleared with `error`.
                TextButton(
                    onClick = { mode = null; error = null },
                ) { Text("Volver") }
            }
        }
        // Build fingerprint
        Text(
            "0.16 · 2026-09-30 (e3e89e8)",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 32.dp),
        )
    }
}
