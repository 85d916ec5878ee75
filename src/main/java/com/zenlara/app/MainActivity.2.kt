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
package com.zenlara.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.SnapshotCache
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.DeviceTokenRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.i18n.Strings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.notifications.TransactionNotificationListenerService
import com.zenlara.app.push.SaludDelPush
import com.zenlara.app.ui.auth.AuthScreen
import com.zenlara.app.ui.auth.ResetPasswordScreen
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.joint.AcceptInviteScreen
import com.zenlara.app.ui.onboarding.BienvenidaScreen
import com.zenlara.app.ui.onboarding.NotificationAccessScreen
import com.zenlara.app.ui.theme.moneyLogPrimary
import io.github.jan.supabase.gotrue.SignOutScope
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.exception.AuthErrorCode
import io.github.jan.supabase.gotrue.exception.AuthRestException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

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
            cameFromEmailConfirm = cameFromEmailConfirm,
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

                        scope.launch { }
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
