/*
 * Hosts the Compose UI and turns incoming intents into state that MoneyLogRoot reads. onCreate and
 * onNewIntent run the same steps: read an invite token, then classify the auth deep link and hand
 * it to Supabase. All fields are Compose mutable state, so each change recomposes the root. The UI
 * clears the token and the recovery flag through callbacks.
 */
package com.zenlara.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import android.app.Activity
import com.zenlara.app.ui.settings.AceptarDocumentos
import com.zenlara.app.ui.settings.VERSION_DE_DOCUMENTOS
import java.time.LocalDate
import com.zenlara.app.planning.StreakCalculator
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.NotificationRepository
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.SnapshotCache
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.AppNotification
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.DeviceTokenRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.data.repository.SavingsGoalRepository
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.fuel.NombreDeCombustible
import com.zenlara.app.i18n.Strings
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.notifications.TransactionNotificationListenerService
import com.zenlara.app.notifications.center.NotificationCenter
import com.zenlara.app.push.SaludDelPush
import com.zenlara.app.reminder.ReminderScheduler
import com.zenlara.app.ui.auth.AuthScreen
import com.zenlara.app.ui.auth.ResetPasswordScreen
import com.zenlara.app.ui.common.MascotSpeechBubble
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogDayPicker
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.SelectorDeFecha
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.components.pestanaAbajo
import com.zenlara.app.ui.joint.AcceptInviteScreen
import com.zenlara.app.ui.onboarding.BienvenidaScreen
import com.zenlara.app.ui.onboarding.NotificationAccessScreen
import com.zenlara.app.ui.settings.ImportDataButton
import com.zenlara.app.ui.settings.PaymentScheduleScreen
import com.zenlara.app.ui.theme.FredokaTitle
import com.zenlara.app.ui.theme.MoneyLogPrimary
import com.zenlara.app.ui.theme.MoneyLogTheme
import com.zenlara.app.ui.theme.fredokaTitle
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogWhite
import io.github.jan.supabase.gotrue.SignOutScope
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.exception.AuthErrorCode
import io.github.jan.supabase.gotrue.exception.AuthRestException
import io.github.jan.supabase.gotrue.handleDeeplinks
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import com.zenlara.app.ui.receipts.Compartido
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.tour.TOUR_STEPS
import com.zenlara.app.tour.TourState
import com.zenlara.app.tour.TourOverlay
import com.zenlara.app.i18n.STRINGS_EN
import com.zenlara.app.i18n.STRINGS_ES
import com.zenlara.app.i18n.LocalStrings

class MainActivity : ComponentActivity() {
    /** Bumped each time a handled auth deep link imports a session. */
    private var authDeeplinkTick by mutableStateOf(0)
        private set

    /** True when an auth deep link other than a password reset was received. */
    private var cameFromEmailConfirm by mutableStateOf(false)

    /** True when the current session came from a password reset link ("lupa password").
     *  Kept true until the user finishes/cancels the reset. */
    private var cameFromPasswordRecovery by mutableStateOf(false)

    private var pendingInviteToken by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees the token.
        pendingInviteToken = extractInviteToken(intent)
        handleAuthDeeplink(intent)
        setContent {
            // Cap font scaling at 1.3x so users with large system font sizes
            // don't break tight layouts.
            val baseDensity = LocalDensity.current
            // A system fontScale of 1.5 becomes 1.3, while 1.0 stays 1.0; pixel density is kept as
            // is.
            val cappedDensity = Density(
                density = baseDensity.density,
                fontScale = minOf(baseDensity.fontScale, 1.3f),
            )
            CompositionLocalProvider(LocalDensity provides cappedDensity) {
                MoneyLogTheme {
                    Surface {
                        MoneyLogRoot(
                            pendingInviteToken = pendingInviteToken,
                            onInviteTokenConsumed = { pendingInviteToken = null },
                            authDeeplinkTick = authDeeplinkTick,
                            cameFromEmailConfirm = cameFromEmailConfirm,
                            cameFromPasswordRecovery = cameFromPasswordRecovery,
                            onPasswordRecoveryHandled = { cameFromPasswordRecovery = false },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent instead of the launch intent.
        setIntent(intent)
        // Always replaces any token from an earlier intent that the UI has not consumed yet.
        pendingInviteToken = extractInviteToken(intent)
        handleAuthDeeplink(intent)
    }

    private fun handleAuthDeeplink(intent: Intent) {
        // Only login-callback links are classified; every intent still reaches handleDeeplinks
        // below.
        if (intent.data?.host == "login-callback") {
            // Parse type= from the fragment (e.g. type=signup or type=recovery) before
            // importing the session. "recovery" means a password reset rather than a confirmation.
            val type = intent.data?.fragment
                ?.split("&")
                ?.map { it.split("=", limit = 2) }
                ?.firstOrNull { it.size == 2 && it[0] == "type" }
                ?.get(1)

            if (type == "recovery") {
                cameFromPasswordRecovery = true
            } else {
                // Set for every type that is not recovery, including a missing type; nothing in
                // this class resets it.
                cameFromEmailConfirm = true
            }
            Log.d("MoneyLog", "Auth deep link received (login-callback, type=$type)")
        }
        // The callback runs only after a session is imported, and the changed tick value lets the
        // UI react.
        SupabaseClientProvider.client.handleDeeplinks(intent) {
            Log.d("MoneyLog", "Auth deep link imported a session successfully")
            authDeeplinkTick++
        }
    }
}

/*
 * Decides what the app shows after launch. It reads invite tokens from deep links, gives each tab
 * its label, and in MoneyLogRoot takes the user from session restore through login, password
 * reset, the notification-access screens, an optional invite and a fixed chain of onboarding steps
 * to the home screen. MoneyLogRoot keeps every decision in remembered Compose state: a
 * three-valued authenticated flag, the userId, and nullable Boolean flags where null means still
 * loading, each filled by a LaunchedEffect keyed on userId. When a read fails, the flag falls back
 * to a value that lets the user through, so onboarding never blocks entry. Background effects
 * check the session against the server, ensure a username, schedule reminders and sync, and
 * register the device token, while a lifecycle observer rechecks access and userId on every
 * resume.
 */
fun extractInviteToken(intent: Intent?): String? {
    val data = intent?.data ?: return null
    return if (data.scheme == "moneylog" && data.host == "join") {
        data.getQueryParameter("token")
    } else {
        null
    }
}

/**
 * The when covers every MoneyLogTab value, so adding a tab forces a new branch here. GROUP returns
 * a fixed literal instead of a Strings entry, so its label does not change with strings.
 */
fun MoneyLogTab.label(strings: Strings): String = when (this) {
    MoneyLogTab.HOME -> strings.tabHome
    MoneyLogTab.FINANCES -> strings.tabFinances
    MoneyLogTab.SUMMARY -> strings.tabSummary
    MoneyLogTab.SETTINGS -> strings.tabSettings
    MoneyLogTab.GROUP -> "Grupo"
}

/**
 * A non-null pendingInviteToken shows the invite screen ahead of every onboarding step until the
 * caller clears it through onInviteTokenConsumed. authDeeplinkTick is only an effect key compared
 * against zero, so each new value above zero triggers a fresh session read.
 */
@Composable
fun MoneyLogRoot(
    pendingInviteToken: String? = null,
    onInviteTokenConsumed: () -> Unit = {},
    authDeeplinkTick: Int = 0,
    cameFromEmailConfirm: Boolean = false,
    cameFromPasswordRecovery: Boolean = false,
    onPasswordRecoveryHandled: () -> Unit = {},
) {
    // null = todavía comprobando si hay sesión restaurada (evita un parpadeo del login para
    // alguien ya identificado).
    var authenticated by remember { mutableStateOf<Boolean?>(null) }
    // Keyed on Unit, so it runs once while MoneyLogRoot stays composed. Until it finishes,
    // authenticated stays null and the when below renders nothing.
    LaunchedEffect(Unit) {
        // Espera a que Auth termine de cargar la sesión guardada antes de decidir si hay sesión.
        try {
            // Any exception is swallowed, so the line after the try always runs and authenticated
            // always leaves null.
            SupabaseClientProvider.client.auth.awaitInitialization()
        } catch (e: Exception) {
            // Si la inicialización falla, se decide igual con currentUserId().
        }
        // The only input to the decision is whether AuthRepository reports a current user id.
        authenticated = AuthRepository().currentUserId() != null
    }
    // Un deep link de autenticación (confirmación de registro o recuperación de contraseña)
    // puede llegar con la app ya abierta: se relee la sesión cada vez que cambia
    // `authDeeplinkTick`, solo si es > 0.
    LaunchedEffect(authDeeplinkTick) {
        // The default tick of zero makes this effect a no-op on first composition, so the session
        // is not read twice at startup. It can set authenticated to true or false but never back
        // to null.
        if (authDeeplinkTick > 0) {
            authenticated = AuthRepository().currentUserId() != null
        }
    }

    // AuthScreen only ever sets authenticated to true. The ways back to false are logout, account
    // deletion, the server check for a missing account, and the delayed retry that still finds no
    // user.
    when (authenticated) {
        null -> Unit // Evita un flash al login mientras se restaura la sesión previa.
        false -> AuthScreen(
            onAuthenticated = { authenticated = true },
            startInLoginMode = cameFromEmailConfirm,
        )
        else -> if (cameFromPasswordRecovery) {
            // Flujo de "Olvidé mi contraseña": antes de todo lo demás se pide fijar una
            // contraseña nueva. La bandera se limpia vía onPasswordRecoveryHandled.
            ResetPasswordScreen(onPasswordRecoveryHandled)
        } else {
            val context = LocalContext.current
            // Every remember in this branch is dropped when authenticated becomes false. After a
            // new login, userId, the flags and the effects all start over.
            var userId by remember { mutableStateOf(AuthRepository().currentUserId()) }
            var schedulingError by remember { mutableStateOf<String?>(null) }
            // Both scheduling failures set the same fixed message. A second failure writes a value
            // equal to the first.
            ToastOnError(schedulingError)

            // Comprueba que la sesión local sea válida contra el servidor. SOLO si la cuenta ya
            // no existe (UserNotFound) se cierra la sesión local y se vuelve al login; cualquier
            // otro error no cierra la sesión.
            LaunchedEffect(Unit) {
                try {
                    // With updateSession = false, the server is asked for the user but the stored
                    // session is left alone. Only a thrown exception matters here, because the
                    // return value is not used.
                    SupabaseClientProvider.client.auth.retrieveUserForCurrentSession(updateSession = false)
                } catch (e: AuthRestException) {
                    if (e.errorCode == AuthErrorCode.UserNotFound) {
                        Log.e(
                            "MoneyLog",
                            "Sesión local inválida (la cuenta ya no existe) - cerrando sesión",
                            LogSafe.of(e),
                        )
                        // Cierra la sesión solo en local.
                        try {
                            // The local sign-out has its own try, so a failure there still lets
                            // the cache clear and the switch to login happen.
                            SupabaseClientProvider.client.auth.signOut(SignOutScope.LOCAL)
                        } catch (signOutError: Exception) {
                            Log.e("MoneyLog", "No se pudo limpiar la sesión local", signOutError)
                        }
                        // Borra la caché local antes de volver al login.
                        SnapshotCache.clear(context, null)
                        userId = null
                        // Setting this to false recomposes MoneyLogRoot into AuthScreen and
                        // disposes this whole branch, including the effects that are still
                        // running.
                        authenticated = false
                    } else {
                        Log.e(
                            "MoneyLog",
                            "Error de auth no concluyente al validar la sesión - se ignora",
                            LogSafe.of(e),
                        )
                    }
                } catch (e: Exception) {
                    // Error de red / servidor / timeout: no concluye nada -> se mantiene la sesión.
                }
            }

            // Se asegura de que el perfil tenga nombre de usuario; un fallo no bloquea la entrada.
            LaunchedEffect(Unit) {
                // Keyed on Unit, so it uses userId as it is at first composition. If userId is
                // null at that point, this effect does nothing and does not run again.
                val uid = userId ?: return@LaunchedEffect
                try {
                    val user = SupabaseClientProvider.client.auth.currentUserOrNull()
                    // Only a JSON string value counts as a username. A number, object or missing
                    // key gives null, and a missing email is passed on as an empty string.
                    val username = (user?.userMetadata?.get("username") as? JsonPrimitive)
                        ?.takeIf { it.isString }
                        ?.content
                    ProfileRepository().ensureUsername(uid, user?.email ?: "", username)
                } catch (e: Exception) {
                }
            }

            // Sin userId todavía: se reintenta leerlo tras una breve espera; si sigue sin
            // sesión, se vuelve al login.
            LaunchedEffect(userId) {
                // Because the effect is keyed on userId, it waits once per change to null. After
                // 800 ms it either sends the user to login or sets userId, which restarts every
                // effect keyed on userId.
                if (userId != null) return@LaunchedEffect
                delay(800L)
                val currentId = AuthRepository().currentUserId()
                if (currentId == null) {
                    authenticated = false
                } else {
                    userId = currentId
                }
            }

            // Permiso de notificaciones (Android 13+).
            val notificationPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) {
                // El resultado no se usa.
            }

            // Programa los recordatorios y la sincronización, y registra el token de
            // notificaciones del dispositivo.
            val stableUserId = userId
            // These effects exist only while userId is known. They are keyed on stableUserId, so a
            // different user reruns the permission request, the scheduling and the token
            // registration.
            if (stableUserId != null) {
                LaunchedEffect(stableUserId) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
                    // Older versions skip the request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
                LaunchedEffect(stableUserId) {
                    // Three separate try blocks, so a failure in one step does not stop the next.
                    // CancellationException is rethrown so that a user change or leaving the
                    // composition cancels the coroutine instead of being logged as a scheduling
                    // failure.
                    try {
                        retrying { ReminderScheduler.schedule(context, stableUserId) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e("MoneyLog", "ReminderScheduler.schedule failed", LogSafe.of(e))
                        schedulingError = "No se pudieron programar los recordatorios."
                    }
                    try {
                        retrying { ReminderScheduler.scheduleSync(context, stableUserId) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e("MoneyLog", "ReminderScheduler.scheduleSync failed", LogSafe.of(e))
                        schedulingError = "No se pudieron programar los recordatorios."
                    }
                    try {
                        // The token is fetched on the IO dispatcher.
                        // SaludDelPush.anotarTokenRegistrado is reached only if both the fetch and
                        // the upsert complete without throwing.
                        val token = withContext(Dispatchers.IO) { fetchDeviceToken() }
                        DeviceTokenRepository().upsert(stableUserId, token!!)
                        // Anota que el token quedó registrado.
                        SaludDelPush.anotarTokenRegistrado(context)
                    } catch (e: Exception) {
                        Log.e("MoneyLog", "No se pudo registrar el token de notificaciones", LogSafe.of(e))
                    }
                }
            }

            // Read once when this branch first composes, then refreshed on every ON_RESUME by the
            // observer below.
            var hasAccess by remember { mutableStateOf(hasNotificationAccess(context)) }
            // The two flags in this private preferences file outlive the process.
            // "bienvenida_vista" hides the welcome screen once it is dismissed, and "omitido"
            // hides the access screen once the user skips it.
            val preferences = remember { context.getSharedPreferences("moneylog_acceso", Context.MODE_PRIVATE) }
            var omitted by remember { mutableStateOf(preferences.getBoolean("omitido", false)) }
            var welcomeSeen by remember { mutableStateOf(preferences.getBoolean("bienvenida_vista", false)) }

            // Al volver a primer plano: se vuelve a comprobar el acceso a notificaciones, se
            // revincula el listener si hace falta y se refresca el userId.
            val owner = LocalLifecycleOwner.current
            val scope = rememberCoroutineScope()
            // Keyed on owner. The observer is registered once per lifecycle owner and removed in
            // onDispose, so a replaced owner does not keep a stale observer that writes this
            // state.
            DisposableEffect(owner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        hasAccess = hasNotificationAccess(context)

                        // Rebind solo si hay acceso pero el listener no está conectado.
                        if (hasAccess && !TransactionNotificationListenerService.isConnected()) {
                            TransactionNotificationListenerService.requestRebind(context)
                        }

                        // Si la sesión se estableció mientras la app estaba en segundo plano,
                        // se actualiza el userId.
                        AuthRepository().currentUserId()?.let { userId = it }

                        scope.launch { RefreshSessionOnResume() }
                    }
                }
                owner.lifecycle.addObserver(observer)
                onDispose {
                    owner.lifecycle.removeObserver(observer)
                }
            }

            // null = aún cargando la programación de pagos; si falla la lectura usamos `true`
            // (se salta ese paso del onboarding en vez de trabar la entrada a la app).
            var hasPaymentSchedule by remember { mutableStateOf<Boolean?>(null) }
            // A non-null schedule from the repository means one exists. On failure the flag
            // becomes true, which removes the payment-schedule step from the chain below.
            LaunchedEffect(userId) {
                val uid = userId ?: return@LaunchedEffect
                hasPaymentSchedule = try {
                    PaymentScheduleRepository().get(uid) != null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    true
                }
            }

            // null = aún cargando. Si falla la lectura usamos `true` (se salta ese paso del
            // onboarding en vez de trabar la entrada a la app).
            var hasAccounts by remember { mutableStateOf<Boolean?>(null) }
            var hasRecurring by remember { mutableStateOf<Boolean?>(null) }
            // Both reads run one after the other in the same coroutine. hasRecurring stays null
            // until the accounts read has finished, whether it succeeded or not.
            LaunchedEffect(userId) {
                val uid = userId ?: return@LaunchedEffect
                hasAccounts = try {
                    AccountRepository().getAll(uid).isNotEmpty()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("MoneyLog", "No se pudo saber si hay cuentas - se salta ese paso del onboarding", LogSafe.of(e))
                    true
                }
                hasRecurring = try {
                    RecurringExpenseRepository().getAll(uid).isNotEmpty()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("MoneyLog", "No se pudo saber si hay recurrentes - se salta ese paso del onboarding", LogSafe.of(e))
                    true
                }
            }

            // null = aún cargando si el usuario ya vio cada paso del onboarding. Si falla la
            // lectura, se asume `true` (ya visto) para cada paso.
            var hasSeenCategory by remember { mutableStateOf<Boolean?>(null) }
            var hasSeenGoal by remember { mutableStateOf<Boolean?>(null) }
            var hasSeenPaymentSchedule by remember { mutableStateOf<Boolean?>(null) }
            var hasSeenRecurring by remember { mutableStateOf<Boolean?>(null) }
            var hasSeenAccounts by remember { mutableStateOf<Boolean?>(null) }
            var hasSeenImport by remember { mutableStateOf<Boolean?>(null) }
            // One preferences read fills all six flags. A null result, whether from a missing row
            // or a failed read, marks every step as seen, so only the accounts, recurring and
            // payment-schedule data can still hold the user in onboarding.
            LaunchedEffect(userId) {
                val uid = userId ?: return@LaunchedEffect
                // try/catch adentro, así el bloque siempre termina de llenar las flags aunque falle la lectura.
                val preferencesData = try {
                    UserPreferencesRepository().get(uid)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // The six assignments run with no suspension between them, so once hasSeenImport
                // is non-null every other seen flag is already non-null too.
                hasSeenCategory = preferencesData?.onboardingCategoriesSeen ?: true
                hasSeenGoal = preferencesData?.onboardingGoalSeen ?: true
                hasSeenPaymentSchedule = preferencesData?.onboardingPaymentScheduleSeen ?: true
                hasSeenRecurring = preferencesData?.onboardingRecurringSeen ?: true
                hasSeenAccounts = preferencesData?.onboardingAccountsSeen ?: true
                hasSeenImport = preferencesData?.onboardingImportSeen ?: true
                if (preferencesData == null) {
                    Log.e("MoneyLog", "Sin preferencias de usuario - se dan por vistos todos los pasos del onboarding")
                }
            }

            val currentUser = userId
            Column(modifier = Modifier) {
                // && binds tighter than ||, so this reads as (!hasAccess && !omitted) ||
                // currentUser == null. With no access, no skip and a known user, the welcome or
                // access screen shows. With access granted but no userId, the spinner shows.
                if (!hasAccess && !omitted || currentUser == null) {
                    // Sin acceso a notificaciones (y sin haberlo omitido): bienvenida y luego la
                    // pantalla de acceso. Si no, mientras no hay userId, un indicador de carga.
                    if (!hasAccess && !omitted) {
                        if (!welcomeSeen) {
                            BienvenidaScreen {
                                // The preference is written with apply before the state changes.
                                // The state change recomposes right away to the access screen,
                                // without waiting for the disk write.
                                preferences.edit().putBoolean("bienvenida_vista", true).apply()
                                welcomeSeen = true
                            }
                        } else {
                            NotificationAccessScreen {
                                // After a skip, the access screen stays hidden on later launches
                                // even though hasAccess is still false.
                                preferences.edit().putBoolean("omitido", true).apply()
                                omitted = true
                            }
                        }
                    } else {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = moneyLogPrimary)
                        }
                    }
                } else {
                    // Una invitación pendiente se maneja PRIMERO, antes de cualquier paso del
                    // onboarding.
                    if (pendingInviteToken != null) {
                        // AcceptInviteScreen stays on screen until the caller turns
                        // pendingInviteToken back to null through onDone.
                        AcceptInviteScreen(
                            userId = currentUser,
                            token = pendingInviteToken,
                            onDone = onInviteTokenConsumed,
                        )
                    } else if (hasSeenAccounts == null || hasAccounts == null || hasSeenImport == null) {
                        // Aún cargando: no se muestra nada.
                    } else if (hasSeenImport == false && hasAccounts == false) {
                        // Usuario sin cuentas que todavía no vio el paso de importar: se muestra
                        // antes que el onboarding de cuentas.
                        ImportOnboardingScreen(currentUser) { seenImportAsWell ->
                            hasSeenImport = true
                            // Con `true` se dan por cumplidos también los pasos de cuentas y categorías.
                            if (seenImportAsWell) {
                                hasAccounts = true
                                hasSeenAccounts = true
                                hasSeenCategory = true
                            }
                        }
                    } else if (hasSeenAccounts == false && hasAccounts == false) {
                        // Both flags are set only in local state and are not read again from the
                        // server. Without hasAccounts = true, a user who set hasSeenAccounts would
                        // still fall into the earlier import check if hasSeenImport were false.
                        AccountsOnboardingScreen(currentUser) {
                            hasSeenAccounts = true
                            hasAccounts = true
                        }
                    } else if (hasPaymentSchedule == null || hasSeenPaymentSchedule == null) {
                        // Aún cargando la programación de pagos: no se muestra nada.
                    } else if (hasPaymentSchedule == false && hasSeenPaymentSchedule == false) {
                        // Either callback ends this step: onDone marks a schedule as existing, and
                        // onSkip marks the step as seen. Both make the branch condition false.
                        PaymentScheduleOnboardingScreen(
                            userId = currentUser,
                            onDone = { hasPaymentSchedule = true },
                            onSkip = { hasSeenPaymentSchedule = true },
                        )
                    } else if (hasSeenCategory == false) {
                        // By this point hasSeenCategory cannot be null, because the earlier null
                        // check on hasSeenImport guarantees all seen flags are filled.
                        CategoryOnboardingScreen(currentUser) { hasSeenCategory = true }
                    } else if (hasSeenCategory == true && hasSeenRecurring != null && hasRecurring != null) {
                        // Recurrentes se muestra solo si no hay recurrentes y no se vio el paso.
                        if (hasSeenRecurring == false && hasRecurring == false) {
                            // This branch also waits for hasRecurring, which is filled only after
                            // the accounts read, so nothing renders until both reads finish.
                            RecurringOnboardingScreen(currentUser) { hasSeenRecurring = true }
                        } else if (hasSeenGoal == false) {
                            // Meta de ahorro es el ÚLTIMO paso del onboarding.
                            GoalOnboardingScreen(currentUser) { hasSeenGoal = true }
                        } else if (hasSeenGoal == true) {
                            // Both logout and account deletion set authenticated to false. That
                            // shows AuthScreen and forgets every remembered value in this branch,
                            // so the next user starts the onboarding checks from scratch.
                            MoneyLogHome(
                                userId = currentUser,
                                onLogout = { authenticated = false },
                                onAccountDeleted = { authenticated = false },
                            )
                        }
                    }
                }
            }

        }
    }
}

/*
 * Wraps single reads and writes of Compose MutableState cells in private one-line functions and
 * adds a suspend retry helper; the functions share no state beyond the cells passed in.
 */
// Helpers that read and write Compose state cells for the root screen.

private fun readNullableFlag1(state: MutableState<Boolean>): Boolean? = state.value
private fun readText7(state: MutableState<String>): String = state.value
private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value
private fun readText10(state: MutableState<String>): String = state.value

// Runs block up to `times` times, pausing delayMs after each failed attempt; the last attempt's
// exception is not caught.
private suspend fun <T> retrying(times: Int = 3, delayMs: Long = 2000L, block: suspend () -> T): T {
    // With the defaults, two attempts run inside the loop, each failure followed by 2000 ms, and a
    // third runs below, so failures wait 4000 ms in total; a times of 1 or less skips the loop and
    // runs block once.
    repeat(times - 1) {
        // A success returns from retrying at once, skipping the remaining attempts and delays.
        try { return block() } catch (_: Exception) {}
        delay(delayMs)
    }
    return block()
}
/**
 * Assigning value makes Compose recompose whatever reads this cell.
 */
private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag20(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag21(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag23(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag24(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * The result is never null, since the cell holds a non-null Boolean.
 */
private fun readNullableFlag26(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag30(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag33(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag37(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag40(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag43(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag46(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag49(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag52(state: MutableState<Boolean>): Boolean? = state.value

/*
 * Runs a first-run screen where the user types category names and adds them one at a time through
 * CategoryRepository, then lists the names it returns. On entry, a launched effect checks whether
 * the user already has categories and, if so, calls markSeen with onDone right away. The primary
 * button calls markSeen too. The add coroutine writes the saving and error states, and the UI
 * reads them: error drives both ToastOnError and an inline message.
 */
@Composable
private fun CategoryOnboardingScreen(userId: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember keeps a single repository instance across recompositions, so every add goes through
    // the same object.
    val repo = remember { CategoryRepository() }
    // Kept as states of their own, so AddCategoryClickHandler can read and write them.
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    // Holds only the names that were saved, so the list shows what was created.
    val addedState = remember { mutableStateOf<List<String>>(emptyList()) }
    val added by addedState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Receives the current error on each recomposition; each new add attempt first resets error to
    // null.
    ToastOnError(error)
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState

    // Ya tiene categorías: no las pide de nuevo.
    LaunchedEffect(userId) {
        // A failed lookup counts as having no categories, so an error keeps the user on this
        // screen instead of skipping it.
        val yaTiene = try {
            repo.getAll(userId).isNotEmpty()
        } catch (e: Exception) {
            false
        }
        if (yaTiene) {
            markCategoryOnboardingSeen(userId, onDone)
        }
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Crea tus categorías",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = MoneyLogPrimary,
            fontFamily = FredokaTitle,
        )
        MascotSpeechBubble(
            "Ej. Comida, Transporte, Renta. Agrega las que quieras — siempre puedes crear más después en Finanzas.",
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
        )

        MoneyLogFormCard(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Nombre") },
                modifier = Modifier.fillMaxWidth(),
            )
            // Checked on every keystroke against the untrimmed text, so the fuel hint can appear
            // or disappear while typing.
            if (NombreDeCombustible.es(name)) {
                Text(
                    text = "⛽ La marco como combustible: al anotar un gasto te pido el precio del litro.",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 0.dp, top = 4.dp),
                )
            }
            error?.let {
                Text(text = it, modifier = Modifier.padding(start = 0.dp, top = 4.dp))
            }
            MoneyLogSecondaryButton(
                text = if (saving) "Agregando…" else "Agregar",
                // Saves the trimmed name, marked as fuel when it names one (the hint above).
                onClick = AddCategoryClickHandler(scope, savingState, nameState, errorState, repo, userId, addedState),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }

        if (added.isNotEmpty()) {
            // For example, added = ["Comida", "Renta"] shows "Comida · Renta".
            Text(
                text = added.joinToString(" · "),
                color = MoneyLogPrimary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 12.dp),
            )
        }

        // The label reads "Omitir por ahora" until something is added, but both labels run the
        // same markSeen call in the coroutine scope.
        MoneyLogPrimaryButton(
            text = if (added.isEmpty()) "Omitir por ahora" else "Continuar",
            onClick = { scope.launch { markCategoryOnboardingSeen(userId, onDone) } },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        )
    }
}

/*
 * Runs the onboarding step where the user records, one at a time, the accounts and credit cards
 * that hold their money. AccountsOnboardingScreen keeps the whole form in remembered Compose
 * state. The add button checks that state, builds an Account and saves it through
 * AccountRepository in a coroutine launched from the screen's scope. On success it clears the form
 * and adds the name to a running list. The saving flag blocks a second save while one is still
 * running. The secondary button ends the step through finishOnboarding whether or not any account
 * was added.
 */
// Onboarding step that adds accounts: name, balance, credit flag, card days,
// and the add and finish actions.
@Composable
private fun AccountsOnboardingScreen(userId: String, onDone: () -> Unit) {
    // The scope belongs to this composition, so save and finish coroutines launched from it are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so that every recomposition and every save reuses the same repository instance
    // instead of building a new one.
    val repo = remember { AccountRepository() }
    var name by remember { mutableStateOf("") }
    // Holds the raw text of the amount field. It is parsed only when the add button is pressed.
    var balanceDigits by remember { mutableStateOf("") }
    var isCredit by remember { mutableStateOf(false) }
    // Null means no day was chosen. Card days stay null unless the switch is on at save time.
    var cutDay by remember { mutableStateOf<Int?>(null) }
    var paymentDay by remember { mutableStateOf<Int?>(null) }
    // Trimmed names of the accounts saved on this screen, used only for display and for the finish
    // button's label. Saving the same name twice lists it twice.
    var added by remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    ToastOnError(error)
    // Set before the coroutine starts and cleared after either outcome. Taps that arrive in
    // between fall into the ignore branch of the add handler.
    var saving by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "¿Dónde tienes tu dinero?",
            style = MaterialTheme.typography.headlineSmall,
            fontFamily = FredokaTitle,
            fontWeight = FontWeight.SemiBold,
            color = MoneyLogPrimary,
        )
        MascotSpeechBubble(
            text = "Tu cuenta de banco, la de ahorros, una tarjeta... Con esto " +
                "puedo decirte cuánto tienes de verdad y en cuál cuenta. Después " +
                "puedes agregar más en Finanzas → Cuentas.",
            modifier = Modifier.padding(vertical = 12.dp),
        )
        // ── Add one account ──
        OutlinedTextField(
            value = name,
            // A new name clears the last message, so the next blank "Agregar" shows its toast again.
            onValueChange = { name = it; error = null },
            label = { Text("Nombre de la cuenta o tarjeta (ej: Banco X, Ahorros, etc.)") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Turning the switch off keeps any chosen card days in state. They are dropped only
            // when the account is built.
            Switch(checked = isCredit, onCheckedChange = { isCredit = it })
            Text("Es una tarjeta de crédito", modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodySmall)
        }
        // The label changes with the switch because the same number becomes debt for a card and
        // money on hand otherwise.
        MoneyLogAmountField(
            value = balanceDigits,
            onValueChange = { balanceDigits = it },
            label = if (isCredit) "¿Cuánto debes ahora? (opcional)" else "¿Cuánto tienes ahora? (opcional)",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        // The hint that a blank balance means zero matches the handler, which falls back to 0.0
        // when parsing yields null.
        if (!isCredit) {
            Text(
                "Si no sabes cuánto tienes, déjalo en blanco y queda en $0. Lo cambias después en Finanzas → Cuentas: tocas la cuenta y pones el saldo actual.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Cut/payment days only apply to a credit card.
        if (isCredit) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                MoneyLogDayPicker(
                    label = "Día de corte",
                    selectedDay = cutDay,
                    onDaySelected = { cutDay = it },
                    modifier = Modifier.weight(1f).padding(end = 4.dp),
                    noneLabel = "No sé",
                )
                MoneyLogDayPicker(
                    label = "Día de pago",
                    selectedDay = paymentDay,
                    onDaySelected = { paymentDay = it },
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                    noneLabel = "No sé",
                )
            }
            // Both days are optional; the other card details are filled in later.
            Text(
                "Opcional. Si no los tienes a mano, déjalos así: la deuda, los días y los demás datos (límite, tasa) los llenas después con calma en Finanzas → Cuentas, tocando la tarjeta. Con los dos días te aviso antes del corte y del pago.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Listing saved names shows the user that earlier adds went through, since a successful
        // save clears the form.
        if (added.isNotEmpty()) {
            Text(
                "Ya agregaste: ${added.joinToString(", ")}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        MoneyLogPrimaryButton(
            text = "Agregar",
            onClick = {
                val balance = MoneyLogAmountFormat.toDoubleOrNull(balanceDigits) ?: 0.0
                when {
                    // Name validation runs before the saving check, so a blank name shows an error
                    // even while another save is running.
                    name.isBlank() -> error = "Ponle un nombre a la cuenta."
                    saving -> Unit // ignore repeated taps while a save is running
                    else -> {
                        saving = true
                        val savedName = name.trim()
                        scope.launch {
                            // runCatching turns any exception from saveAccount into the onFailure
                            // branch. The coroutine therefore always reaches the line that resets
                            // saving.
                            runCatching {
                                // A credit card carries its balance as debt.
                                repo.add(
                                    Account(
                                        userId = userId,
                                        name = name.trim(),
                                        accountType = if (isCredit) "credit" else "savings",
                                        initialBalance = if (isCredit) -balance else balance,
                                        statementDay = if (isCredit) cutDay else null,
                                        paymentDueDay = if (isCredit) paymentDay else null,
                                    ),
                                )
                            }.onSuccess {
                                // Uses the name taken when the save started, not the field's text
                                // at success time.
                                added = added + savedName
                                // Resets every field, including the switch, so the next account
                                // starts as a plain account with no card days.
                                name = ""; balanceDigits = ""; isCredit = false
                                cutDay = null; paymentDay = null
                            }.onFailure { error = it.message ?: "No se pudo guardar." }
                            // Runs after both success and failure, which lets the user retry or
                            // add another account.
                            saving = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        )
        // The label only reflects whether anything was added. Both cases call the same finish
        // path, passing userId and onDone to finishOnboarding.
        MoneyLogSecondaryButton(
            text = if (added.isEmpty()) "Ahora no" else "Listo, continuar",
            onClick = { scope.launch { markAccountsOnboardingSeen(userId, onDone) } },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
}

/*
 * Onboarding helpers: a suspend function that records the accounts onboarding as seen for a user
 * and then calls back, and a composable step that offers data import before continuing. The screen
 * keeps two remembered flags: whether an import finished and whether one is running.
 * ImportDataButton sets both through its callbacks. The continue button reads them for its label
 * and enabled state, and its click passes the scope, user id, callback and imported flag to
 * terminarImportOnboarding.
 */
// Saves one recurring expense of the onboarding form; the setters write the outcome back into the
// screen's state, and saving ends false on every exit.
private suspend fun saveRecurringExpense(
    repo: RecurringExpenseRepository,
    userId: String,
    name: String,
    amount: Double,
    day: Int,
    isVariable: Boolean,
    errorMessage: String,
    setError: (String?) -> Unit,
    setAdded: (List<String>) -> Unit,
    setSaving: (Boolean) -> Unit,
    added: List<String>,
    afterSuccess: () -> Unit,
) {
    try {
        setError(null)
        repo.add(
            RecurringExpense(
                userId = userId,
                name = name.trim(),
                amount = amount,
                dayOfMonth = day,
                isVariable = isVariable,
            ),
        )
        setAdded(added + name.trim())
        afterSuccess()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(e))
        setError(errorMessage)
    } finally {
        setSaving(false)
    }
}

// Marks the categories onboarding as seen; a failure to save does not block moving on.
internal suspend fun categoryOnboardingMarkSeen(userId: String, onDone: () -> Unit) {
    try {
        UserPreferencesRepository().setOnboardingCategoriesSeen(userId, true)
    } catch (e: Exception) {
    }
    onDone()
}

// Marks the accounts onboarding as seen; a failure to save does not block moving on.
private suspend fun markAccountsOnboardingSeen(userId: String, onDone: () -> Unit) {
    try {
        UserPreferencesRepository().setOnboardingAccountsSeen(userId, true)
    } catch (e: Exception) {
    }
    // onDone runs only after the save attempt has returned or thrown, so callers move on only once
    // the write was tried.
    onDone()
}

@Composable
@Suppress("FunctionNaming")
/**
 * Onboarding step that offers importing existing data (template upload)
 * or starting from scratch.
 */
private fun ImportOnboardingScreen(userId: String, onDone: (imported: Boolean) -> Unit) {
    // This scope is cancelled when the screen leaves the composition, and it is handed to the
    // click handler below.
    val scope = rememberCoroutineScope()
    // Only ever set to true in this code, by onImported; it survives recomposition and flips the
    // button label to "Listo, continuar".
    val imported = remember { mutableStateOf(false) }
    Column(
        modifier =
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "¿Ya llevas tus cuentas en un Excel?",
            style = MaterialTheme.typography.headlineSmall,
            fontFamily = fredokaTitle,
            fontWeight = FontWeight.SemiBold,
            color = moneyLogPrimary,
        )
        MascotSpeechBubble(
            text =
                "Si ya tienes tu historial en otra app o en un Excel, lo cargo " +
                    "de una vez: tus movimientos, tus categorías y tus cuentas con " +
                    "el saldo que tienen hoy. Baja la plantilla, llénala y súbela." +
                    " Si no, sigue y lo armamos juntos.",
            modifier = Modifier.padding(vertical = 12.dp),
        )
        // Mirrors the busy state reported by ImportDataButton, e.g. onSavingChange(true) disables the
        // continue button until onSavingChange(false) arrives.
        val importing = remember { mutableStateOf(false) }
        ImportDataButton(
            userId = userId,
            onImported = { imported.value = true },
            onSavingChange = { importing.value = it },
        )
        MoneyLogSecondaryButton(
            text = if (imported.value) "Listo, continuar" else "No tengo, empezar de cero",
            onClick = {
                finishImport(scope, userId, onDone, imported)
            },
            enabled = !importing.value,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        )
    }
}

/*
 * The import flag lives in a Compose MutableState that the caller owns and passes into every
 * helper. The finish routine runs in the caller's coroutine scope, writes the seen flags for the
 * given user, and then hands the current flag value to onDone.
 */
// Import onboarding screen: reading and writing its import flag and running
// the finish step that stores the onboarding flags for the user.

/* ─── Onboarding import ─── */

private fun importOnboardingImported(importState: MutableState<Boolean>): Boolean =
    importState.value

private fun setImportOnboardingImported(importState: MutableState<Boolean>, value: Boolean) {
    importState.value = value
}

private fun finishImport(
    scope: CoroutineScope,
    userId: String,
    onDone: (Boolean) -> Unit,
    importState: MutableState<Boolean>
) {
    scope.launch {
        try {
            // A new repository is built on every finish, so nothing is kept between calls.
            val prefs = com.zenlara.app.data.repository.UserPreferencesRepository()
            prefs.setOnboardingImportSeen(userId, true)
            // Con l'import eseguito, anche gli step di conti e categorie
            // vengono segnati come visti.
            if (importOnboardingImported(importState)) {
                prefs.setOnboardingAccountsSeen(userId, true)
                prefs.setOnboardingCategoriesSeen(userId, true)
            }
        } catch (e: CancellationException) {
            // Rethrowing lets a cancelled scope stop here, and onDone is then never called.
            throw e
        } catch (e: Exception) {
            // Best-effort: se la preferenza non si scrive, non blocchiamo lo step corrente.
        }
        // This runs even when the writes failed, and it reads the flag again at this point, so a
        // change made during the writes is reported.
        onDone(importOnboardingImported(importState))
    }
}

private fun importOnboardingInnerFlag(flagState: MutableState<Boolean>): Boolean =
    flagState.value

/**
 * Only this setter changes the inner flag, which the finish routine never reads.
 */
private fun setImportOnboardingInnerFlag(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

/*
 * Runs a Compose onboarding screen where the user enters a name, an amount, a day of the month and
 * a variable-amount flag, then adds each recurring expense before moving on. All form values live
 * in remembered Compose state inside RecurringOnboardingScreen. The Agregar button checks the
 * inputs on the UI thread, then hands saving to saveRecurringExpense in a coroutine, passing
 * setter lambdas so the helper can write error, added and saving back into this screen's state.
 * The secondary button launches finishRecurringOnboarding with the caller's onDone at any time,
 * whether or not anything was added.
 */
// Onboarding step where the user lists the expenses charged every month.
@Composable
private fun RecurringOnboardingScreen(userId: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one repository instance instead of building a new
    // one on every redraw.
    val repo = remember { RecurringExpenseRepository() }

    var name by remember { mutableStateOf("") }
    var amountDigits by remember { mutableStateOf("") }
    // The day is kept as text, so "no day chosen" is the empty string and becomes null through
    // toIntOrNull.
    var day by remember { mutableStateOf("") }
    var isVariable by remember { mutableStateOf(false) }
    // Holds the names already saved, in the order they were added; only the setAdded callback
    // replaces it.
    var added by remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Called on every recomposition with the current error, so whatever error was last set is
    // handed to ToastOnError each time the screen redraws.
    ToastOnError(error)
    // Set to true only by the Agregar click; the only other writer is the setSaving callback given
    // to saveRecurringExpense.
    var saving by remember { mutableStateOf(false) }

    // Resets only the four input fields; added, error and saving are left as they are.
    fun clearForm() {
        name = ""; amountDigits = ""; day = ""; isVariable = false
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "¿Qué te cobran todos los meses?",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = MoneyLogPrimary,
            fontFamily = FredokaTitle,
        )
        MascotSpeechBubble(
            text = "El alquiler, el carro, Netflix, la luz... Con esto puedo " +
                "decirte cuánto guardar de cada pago para que no te agarre " +
                "desprevenido. Puedes agregar más después en Finanzas → Recurrentes.",
            modifier = Modifier.padding(vertical = 12.dp),
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Nombre (ej. Alquiler, Netflix)") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            modifier = Modifier.fillMaxWidth(),
        )
        MoneyLogAmountField(
            value = amountDigits,
            onValueChange = { amountDigits = it },
            label = "¿Cuánto?",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
        // Example: picking 15 stores "15" and gives 15 here; clearing the picker passes null,
        // which orEmpty turns into "", so this becomes null again.
        val dayInt = day.toIntOrNull()
        MoneyLogDayPicker(
            label = "¿Qué día del mes?",
            selectedDay = dayInt,
            onDaySelected = { day = it?.toString().orEmpty() },
            modifier = Modifier.padding(top = 8.dp),
        )
        Row(
            modifier = Modifier
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Switch(checked = isVariable, onCheckedChange = { isVariable = it })
            Text(
                text = "El monto varía cada mes",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // The hint is composed only while the switch is on, so it vanishes as soon as the flag is
        // cleared.
        if (isVariable) {
            Text(
                text = "Para la luz, el agua, el internet. Cada mes anotas " +
                    "cuánto salió y te muestro el promedio y si va subiendo o bajando.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        if (added.isNotEmpty()) {
            // Example: ["Alquiler", "Netflix"] is shown as "Alquiler, Netflix".
            val addedList = added.joinToString(", ")
            Text(
                text = "Ya agregaste: $addedList",
                modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        MoneyLogPrimaryButton(
            text = "Agregar",
            onClick = {
                val parsed = MoneyLogAmountFormat.toDoubleOrNull(amountDigits)
                val parsedDay = day.toIntOrNull()
                if (name.isBlank() || parsed == null || parsedDay == null) {
                    // Any one of a blank name, an unparseable amount or no chosen day sets this
                    // single message.
                    error = "Completa el nombre, el monto y el día."
                    // Validation runs before the saving check, so invalid input still shows an
                    // error while a save is in flight.
                    return@MoneyLogPrimaryButton
                }
                if (saving) return@MoneyLogPrimaryButton
                saving = true
                scope.launch {
                    // parsed and parsedDay are the values read at click time; the setters let the
                    // helper update this screen's state from inside the coroutine.
                    saveRecurringExpense(
                        repo = repo,
                        userId = userId,
                        name = name,
                        amount = parsed,
                        day = parsedDay,
                        isVariable = isVariable,
                        errorMessage = "No pude guardar. Revisa tu conexión.",
                        setError = { error = it },
                        setAdded = { added = it },
                        setSaving = { saving = it },
                        added = added,
                        afterSuccess = { clearForm() },
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
        )

        // The label depends only on whether added is empty: "No tengo ninguno" with nothing added,
        // "Listo, continuar" after at least one entry.
        MoneyLogSecondaryButton(
            text = if (added.isEmpty()) "No tengo ninguno" else "Listo, continuar",
            onClick = {
                scope.launch {
                    // Runs in the screen's coroutine scope and receives onDone, so the caller's
                    // callback is handed off only through this call.
                    recurringOnboardingMarkSeen(userId, onDone)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
    }
}

/*
 * Runs an optional onboarding step where the user can record one or more savings goals before
 * moving on. Form values live in remembered Compose state. Saving checks them inside a coroutine,
 * stores a SavingsGoal through SavingsGoalRepository, and then swaps the form for a prompt asking
 * whether to add another goal. Both ways out, skipping or declining another goal, mark the goal
 * step as seen before calling onDone. The date picker dialog sits outside
 * the form branch and writes the chosen date back into the form state.
 */
@Composable
private fun GoalOnboardingScreen(userId: String, onDone: () -> Unit) {
    // This scope belongs to the composition, so launched saves and seeding are cancelled if the
    // screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Kept as the text from MoneyLogAmountField and parsed only when Guardar is pressed; an empty
    // string parses to null and fails validation.
    var targetAmountDigits by remember { mutableStateOf("") }
    // An empty string means no deadline; it is stored as a null targetDate when saving.
    var targetDate by remember { mutableStateOf("") }
    var showDatePicker by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    ToastOnError(error)
    // False shows the form and true shows the follow-up prompt; only a successful save sets it to
    // true.
    var askAnother by remember { mutableStateOf(false) }
    var savingGoal by remember { mutableStateOf(false) }

    // Clears the form so another goal can be entered.
    fun resetFields() {
        name = ""
        targetAmountDigits = ""
        targetDate = ""
        // The error is cleared too, so a message from the previous goal does not show on the fresh
        // form.
        error = null
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(
            text = "¿Tienes alguna meta de ahorro?",
            style = MaterialTheme.typography.headlineSmall,
            color = moneyLogPrimary,
            fontFamily = fredokaTitle,
            fontWeight = FontWeight.SemiBold,
        )
        MascotSpeechBubble(
            text = "Es opcional — la puedes agregar o cambiar después en Ahorro.",
            modifier = Modifier.padding(vertical = 8.dp),
        )
        if (askAnother) {
            Text(
                "¡Meta guardada! ¿Tienes otra meta de ahorro?",
                modifier = Modifier.padding(top = 12.dp, bottom = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Clears askAnother before resetting the fields, so the form comes back empty; the
            // goals already saved stay stored.
            MoneyLogPrimaryButton(
                "Sí, agregar otra",
                onClick = {
                    askAnother = false
                    resetFields()
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Ends onboarding the same way as skipping; goals saved earlier in this screen are
            // kept.
            MoneyLogSecondaryButton(
                "No, continuar",
                onClick = { scope.launch { continueWithoutGoal(userId, onDone) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            )
        } else {
            MoneyLogFormCard(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Nombre de meta") },
                    modifier = Modifier.fillMaxWidth(),
                )
                MoneyLogAmountField(
                    value = targetAmountDigits,
                    onValueChange = { targetAmountDigits = it },
                    label = "Monto meta",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // A non-blank date is shown through DateText.of with the locale from
                // localStrings.current.
                val dateLabel = when {
                    targetDate.isBlank() -> "Elegir fecha límite"
                    else -> "Fecha límite: ${DateText.of(targetDate, localStrings.current.locale)}"
                }
                MoneyLogSecondaryButton(
                    dateLabel,
                    onClick = { showDatePicker = true },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                error?.let { Text(it, modifier = Modifier.padding(top = 4.dp)) }
                MoneyLogPrimaryButton(
                    "Guardar",
                    onClick = {
                        if (savingGoal) return@MoneyLogPrimaryButton
                        val amt = MoneyLogAmountFormat.toDoubleOrNull(targetAmountDigits)
                        savingGoal = true
                        scope.launch {
                            // Checks run in order, name first and then amount. For example, name
                            // "Viaje" with empty digits gives amt null, so the error is "Monto
                            // inválido" and nothing is saved.
                            error = when {
                                name.isBlank() -> "Escribe un nombre"
                                amt == null -> "Monto inválido"
                                targetDate.isBlank() -> "Elige para cuándo la quieres."
                                else -> null
                            }
                            if (error == null) {
                                // Reached only when amt passed validation, so the 0.0 fallback is
                                // not used. Each save adds a new row, so saving again creates a
                                // separate goal.
                                try {
                                    SavingsGoalRepository().add(
                                        SavingsGoal(
                                            userId = userId,
                                            name = name.trim(),
                                            targetAmount = amt ?: 0.0,
                                            targetDate = targetDate,
                                        ),
                                    )
                                    // The fields keep their values here; they are cleared only if
                                    // the user picks "Sí, agregar otra".
                                    askAnother = true
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    Log.e("MoneyLog", "No se pudo guardar la meta", LogSafe.of(e))
                                    error = "No se pudo guardar."
                                }
                            }
                            savingGoal = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
            }
            // Offered only while the form is showing; the prompt has its own "No, continuar" exit.
            MoneyLogSecondaryButton(
                "Omitir por ahora",
                onClick = { scope.launch { skipGoal(userId, onDone) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            )
        }

        if (showDatePicker) {
            // The state is remembered only while the dialog is shown, so each opening starts
            // without the previous selection. Confirming with no date selected sets targetDate to
            // an empty string, which clears the deadline.
            val dateState = rememberDatePickerState()
            DatePickerDialog(
                onDismissRequest = { showDatePicker = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            targetDate = dateState.selectedDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }.orEmpty()
                            showDatePicker = false
                        },
                    ) { Text("OK") }
                },
                dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Cancelar") } },
            ) { SelectorDeFecha(dateState) }
        }
    }
}

/**
 * onDone runs only after the goal step is marked as seen; a failed save still moves on.
 */
private suspend fun skipGoal(userId: String, onDone: () -> Unit) {
    markGoalSeen(userId, onDone)
}

/**
 * Same behavior as skipGoal; it is the exit used after at least one goal was saved.
 */
private suspend fun continueWithoutGoal(userId: String, onDone: () -> Unit) {
    skipGoal(userId, onDone)
}

/*
 * Helpers for an onboarding-goal screen read and write caller-owned Compose state (three text
 * drafts, two flags and an optional selection) through its value only. A reset blanks the drafts
 * and the selection. A suspend step records that a user has seen the goal screen, then runs a
 * finish callback. A settings lookup checks notification-listener access.
 */
/** Reads the first onboarding-goal draft field. */
private fun readGoalField1(state: MutableState<String>): String = state.value

/** Reads the second onboarding-goal draft field. */
private fun readGoalField2(state: MutableState<String>): String = state.value

/** Reads the third onboarding-goal draft field. */
private fun readGoalField3(state: MutableState<String>): String = state.value

private fun readGoalFlag1(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value to Compose state causes composables that read this flag to recompose.
 */
private fun writeGoalFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Reads the optional onboarding-goal selection. */
private fun readGoalSelection(state: MutableState<String?>): String? = state.value

private fun readGoalFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeGoalFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Marks the goal screen as seen, then hands off; a failed save still leaves the screen. */
private suspend fun markGoalSeen(userId: String, onFinish: () -> Unit) {
    try {
        UserPreferencesRepository().setOnboardingGoalSeen(userId, true)
    } catch (e: Exception) {
    }
    // Runs only after the save attempt has returned or thrown, so the hand-off follows the write.
    onFinish()
}

/** Clears the draft fields and the selection. */
private fun resetGoalFields(
    field1: MutableState<String>,
    field2: MutableState<String>,
    field3: MutableState<String>,
    selection: MutableState<String?>,
) {
    // The drafts are non-null Strings, so clearing sets them to empty text rather than null.
    field1.value = ""
    field2.value = ""
    field3.value = ""
    selection.value = null
}

/** True when this app is listed among the enabled notification listeners. */
private fun hasNotificationAccess(context: Context): Boolean {
    // The setting is a colon-separated list of listener component names, or null when none are
    // enabled.
    val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
    // A substring match counts any listener whose name contains this package name.
    return enabled != null && enabled.contains(context.packageName)
}

/**
 * Any failure in the preference write is swallowed, so onSkipped always runs afterward.
 */
private suspend fun markPaymentScheduleSeen(userId: String, onSkipped: () -> Unit) {
    // Best-effort: si falla, se sigue igual.
    try {
        UserPreferencesRepository().setOnboardingPaymentScheduleSeen(userId, true)
    } catch (e: Exception) {
    }
    onSkipped()
}

// Onboarding step that asks when the user gets paid; saving the schedule or skipping ends it.
@Composable
private fun PaymentScheduleOnboardingScreen(userId: String, onDone: () -> Unit, onSkip: () -> Unit) {
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(
            "¿Cuándo te pagan?",
            style = MaterialTheme.typography.headlineSmall,
            fontFamily = FredokaTitle,
            fontWeight = FontWeight.SemiBold,
            color = MoneyLogPrimary,
        )
        MascotSpeechBubble(
            text = "Con tus días de pago te digo cuánto guardar de cada pago. Lo cambias después en Ajustes.",
            modifier = Modifier.padding(vertical = 12.dp),
        )
        PaymentScheduleScreen(userId = userId, onSaved = onDone, showProjection = false)
        MoneyLogSecondaryButton(
            text = "Omitir por ahora",
            onClick = { scope.launch { markPaymentScheduleSeen(userId, onSkip) } },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
}

/**
 * Draws one fixed-width cell per visible tab; labels must hold at least as many entries as
 * visibleTabs, matched by index, or labels[index] throws.
 */
private class TabRowContent(
    private val visibleTabs: List<MoneyLogTab>,
    private val anchoPestana: Dp,
    private val tabState: MutableState<MoneyLogTab>,
    private val labels: List<String>,
    private val estiloFinal: TextStyle
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Selection is by equality with the shared tab state, so at most one cell is highlighted,
        // and none if the current tab is not in visibleTabs.
        visibleTabs.forEachIndexed { index, tab ->
            val selected = tabState.value == tab
            Box(
                modifier = Modifier
                    .width(anchoPestana)
                    .fillMaxHeight()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = remember(tab) { TabSelectAction(tab, tabState) }
                    ),
                contentAlignment = Alignment.TopCenter
            ) {
                // The outer 2 dp horizontal padding is applied before the background, leaving a
                // gap between neighbouring selected shapes.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp)
                        .background(
                            color = if (selected) moneyLogWhite else Color.Transparent,
                            shape = pestanaAbajo
                        )
                        .padding(top = 11.dp, bottom = 11.dp, start = 2.dp, end = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Single unwrapped line, so a long label is cut off at the fixed tab width
                    // instead of growing the row height.
                    Text(
                        text = labels[index],
                        color = if (selected) moneyLogPrimary else moneyLogWhite,
                        softWrap = false,
                        maxLines = 1,
                        style = estiloFinal
                    )
                }
            }
        }
    }
}

/**
 * Click handler that sets the shared tab state to the tab fixed at construction.
 */
private class TabSelectAction(
    private val tab: MoneyLogTab,
    private val tabState: MutableState<MoneyLogTab>
) : () -> Unit {
    override fun invoke() {
        tabState.value = tab
    }
}

/**
 * The home shell after onboarding: a top bar with the current tab's title, the content of the
 * selected tab and the tab row at the bottom. The tab state lives here, so every tab switch
 * recomposes the shell.
 */
@Composable
fun MoneyLogHome(
    userId: String,
    onLogout: () -> Unit,
    onAccountDeleted: () -> Unit,
) {
    val context = LocalContext.current
    val strings = remember { mutableStateOf(STRINGS_ES) }
    val tab = remember { mutableStateOf(MoneyLogTab.HOME) }
    val activeRegisterSubTab = remember { mutableStateOf<RegisterSubTab?>(null) }
    val pendingChatGroupId = remember { mutableStateOf<String?>(null) }
    val hasNoOcioCategories = remember { mutableStateOf(false) }
    val showStreakInfo = remember { mutableStateOf(false) }
    val ocioStreak = remember { mutableStateOf<Int?>(null) }
    val username = remember { mutableStateOf<String?>(null) }
    // Verdadero cuando el perfil no aceptó aún la versión vigente de los documentos legales.
    val faltaAceptar = remember { mutableStateOf(false) }
    val showNotificationsPanel = remember { mutableStateOf(false) }
    val notificationHistory = remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    val notificationScope = rememberCoroutineScope()
    val notificationCenter = remember(userId) { NotificationCenter(userId) }
    val pendingManualDate = remember { mutableStateOf<LocalDate?>(null) }
    val cuentaSugerida = remember { mutableStateOf<String?>(null) }
    val pendingCobro = remember { mutableStateOf<CobrosPorConfirmar.Pendiente?>(null) }
    val tourState = remember { TourState() }
    val datosCambiaron = remember { mutableStateOf(0) }
    val myGroups = remember { mutableStateOf<List<JointGroup>>(emptyList()) }
    val abrirCuentas = remember { mutableStateOf(false) }
    val gruposCambiaron = remember { mutableStateOf(0) }
    val showQuickActionsMenu = remember { mutableStateOf(false) }
    val showPagarDeuda = remember { mutableStateOf(false) }
    val showTransferDialog = remember { mutableStateOf(false) }
    LaunchedEffect(userId, gruposCambiaron.value) {
        runCatching { myGroups.value = JointGroupRepository().getMyGroups() }
    }
    // Un archivo compartido a la app abre la pestaña de recibos, que lo procesa.
    LaunchedEffect(Compartido.pendiente) {
        if (Compartido.pendiente != null) activeRegisterSubTab.value = RegisterSubTab.RECEIPT
    }
    DisposableEffect(notificationCenter) {
        notificationCenter.start(notificationScope)
        onDispose { notificationCenter.stop(notificationScope) }
    }
    // Nombre de usuario, historial de avisos y racha sin ocio para la barra de arriba; un fallo
    // deja ese dato sin mostrar.
    LaunchedEffect(userId) {
        runCatching { if (UserPreferencesRepository().get(userId).language == "en") strings.value = STRINGS_EN }
        // El tour guiado se abre solo una vez, mientras las preferencias no lo den por visto.
        runCatching { if (!UserPreferencesRepository().get(userId).onboardingTourSeen) tourState.start() }
        runCatching {
            val profile = ProfileRepository().get(userId)
            username.value = profile?.username
            faltaAceptar.value = (profile?.legalVersion ?: 0) < VERSION_DE_DOCUMENTOS
        }
        runCatching { notificationHistory.value = NotificationRepository().recent(userId) }
        runCatching {
            val ocioIds = CategoryRepository().getAll(userId)
                .filter { it.categoryType == "ocio" }
                .mapNotNull { it.id }
                .toSet()
            hasNoOcioCategories.value = ocioIds.isEmpty()
            if (ocioIds.isNotEmpty()) {
                val dates = ExpenseRepository(DatabaseProvider.get(context)).getAll()
                    .filter(ocioExpenseFilter(ocioIds))
                    .map(ocioExpenseDate())
                    .toSet()
                ocioStreak.value = StreakCalculator.consecutiveNoOcioSpendDays(dates, LocalDate.now(), 365)
            }
        }
    }
    val visibleTabs = MoneyLogTab.entries
    val labels = visibleTabs.map { it.label(strings.value) }
    val estiloFinal = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
    CompositionLocalProvider(LocalStrings provides strings.value) { Scaffold(
        topBar = {
            TopBarContent(
                tab, hasNoOcioCategories, showStreakInfo, ocioStreak, username, notificationScope,
                showNotificationsPanel, notificationCenter, userId, notificationHistory, pendingChatGroupId,
                activeRegisterSubTab,
            ).invoke()
        },
        bottomBar = {
            BoxWithConstraints(
                Modifier
                    .fillMaxWidth()
                    .background(moneyLogPrimary)
                    .navigationBarsPadding(),
            ) {
                val anchoPestana = maxWidth / visibleTabs.size
                Row(Modifier.fillMaxWidth().height(48.dp)) {
                    TabRowContent(visibleTabs, anchoPestana, tab, labels, estiloFinal).invoke(this)
                }
            }
        },
    ) { padding ->
        MoneyLogHomePaddingContent(
            activeRegisterSubTab, userId, pendingManualDate, cuentaSugerida, pendingCobro, tab, tourState,
            datosCambiaron, myGroups,
            {
                QuickActionsFabContent(
                    userId, showQuickActionsMenu, activeRegisterSubTab, pendingManualDate, showPagarDeuda,
                    showTransferDialog, datosCambiaron,
                )
            },
            abrirCuentas, pendingChatGroupId, notificationCenter, notificationScope, gruposCambiaron,
            onLogout, onAccountDeleted, context, strings,
        ).invoke(padding)
    } }
    // Dibujado sobre la pantalla mientras el tour tiene un paso activo.
    TourOverlay(tourState, TOUR_STEPS, tab) { moneyLogHomeFinishTour(tourState, notificationScope, tab, userId) }
    if (faltaAceptar.value) {
        AceptarDocumentos(
            onAceptar = { notificationScope.launch { moneyLogHomeAcceptDocumentos(userId, context, faltaAceptar) } },
            onSalir = { (context as? Activity)?.finish() },
        )
    }
}

/** Title of the top bar: the label of the selected tab. */
private fun TopBarTitle(tab: MutableState<MoneyLogTab>): @Composable () -> Unit = {
    Text(tab.value.label(localStrings.current))
}

/** Actions of the top bar: streak, username and the notifications bell with its panel. */
private fun TopBarActions(
    hasNoOcioCategories: MutableState<Boolean>,
    showStreakInfo: MutableState<Boolean>,
    ocioStreak: MutableState<Int?>,
    username: MutableState<String?>,
    notificationScope: CoroutineScope,
    showNotificationsPanel: MutableState<Boolean>,
    notificationCenter: NotificationCenter,
    userId: String,
    notificationHistory: MutableState<List<AppNotification>>,
    pendingChatGroupId: MutableState<String?>,
    tab: MutableState<MoneyLogTab>,
    activeRegisterSubTab: MutableState<RegisterSubTab?>,
): @Composable RowScope.() -> Unit = {
    MoneyLogTopBarActions(
        hasNoOcioCategories, showStreakInfo, ocioStreak, username, notificationScope, showNotificationsPanel,
        notificationCenter, userId, notificationHistory, pendingChatGroupId, tab, activeRegisterSubTab,
    )
}

/**
 * Composable top bar whose title and actions read and write the shared MutableState holders passed
 * in, so changes made here reach every other reader of the same state.
 */
private class TopBarContent(
    private val tab: MutableState<MoneyLogTab>,
    private val hasNoOcioCategories: MutableState<Boolean>,
    private val showStreakInfo: MutableState<Boolean>,
    private val ocioStreak: MutableState<Int?>,
    private val username: MutableState<String?>,
    private val notificationScope: CoroutineScope,
    private val showNotificationsPanel: MutableState<Boolean>,
    private val notificationCenter: NotificationCenter,
    private val userId: String,
    private val notificationHistory: MutableState<List<AppNotification>>,
    private val pendingChatGroupId: MutableState<String?>,
    private val activeRegisterSubTab: MutableState<RegisterSubTab?>
) {
    @Composable
    operator fun invoke() {
        // The title and actions are built fresh on each recomposition from the current state
        // holders; only container and title colors are overridden from the defaults.
        TopAppBar(
            title = TopBarTitle(tab),
            actions = TopBarActions(hasNoOcioCategories, showStreakInfo, ocioStreak, username, notificationScope, showNotificationsPanel, notificationCenter, userId, notificationHistory, pendingChatGroupId, tab, activeRegisterSubTab),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = moneyLogPrimary,
                titleContentColor = moneyLogWhite
            )
        )
    }
}
