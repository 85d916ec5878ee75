/*
 * Drives MainActivity end to end under Robolectric against a running Supabase backend. Each test
 * signs out or signs up a fresh user through AuthRepository, launches the activity with a main
 * intent or a deep link, then taps and types through the Spanish screens by their visible text.
 * Session state lives in the shared Supabase client, so a test's own signUp or signOut decides
 * which screen the start shows. Several tests then read the saved profile, categories, alarm or
 * WorkManager job to confirm the screens stored what they showed.
 */
package com.zenlara.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.i18n.STRINGS_ES
import io.github.jan.supabase.gotrue.SignOutScope
import io.github.jan.supabase.gotrue.auth
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The app's start, from MainActivity, against the running Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp") // tall enough that every button of the start is on screen
class MainActivityTest {
    /**
     * The rule launches nothing itself: ActivityScenario starts the activity in launch, and the
     * rule only finds that activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * A random email keeps reruns from colliding; signIn after signUp leaves a session, so
     * currentUserId is expected to be non-null here.
     */
    private fun signUp(): String = runBlocking {
        val email = "start-${UUID.randomUUID()}@test.local"
        AuthRepository().signUp(email, "secret123", "ana")
        AuthRepository().signIn(email, "secret123")
        AuthRepository().currentUserId()!!
    }

    /**
     * With no link the activity gets a plain ACTION_MAIN; with one it gets ACTION_VIEW carrying
     * the URI, which is how the recovery, confirm and invite tests reach their screens.
     */
    private fun launch(link: String? = null) = ActivityScenario.launch<MainActivity>(
        (if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            .setClass(context, MainActivity::class.java),
    )

    // The main looper's clock moves only when told to, so delays posted on it (as in the app's
    // start) need it advanced while waiting for the server.
    private fun waitUntil(condition: () -> Boolean) {
        // The 30-second limit is wall time, not looper time: each pass advances the looper 100 ms
        // and sleeps 20 ms so replies on other threads can arrive.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Substring matching also counts a label that sits inside a longer sentence.
     */
    private fun waitFor(text: String) =
        waitUntil { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * It waits with a substring match but clicks only a clickable node whose whole text matches,
     * and onNode fails when several such nodes exist at once.
     */
    private fun tap(text: String) {
        waitFor(text)
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    /**
     * Only the local session is cleared; awaiting initialization first keeps a session restored
     * from storage from being loaded after the sign-out.
     */
    private fun signOut() = runBlocking {
        SupabaseClientProvider.client.auth.awaitInitialization()
        SupabaseClientProvider.client.auth.signOut(SignOutScope.LOCAL)
    }

    @Test
    fun freshInstallShowsSignIn() {
        // With no session the start shows the choice between creating an account and signing in.
        signOut()
        launch().use {
            waitFor("Crear cuenta")
            waitFor("Iniciar sesión")
        }
    }

    private fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }

    @Test
    fun signUpOnTheScreenThenTheOnboardingChainReachesTheHomeShell() {
        signOut()
        launch().use {
            tap("Crear cuenta")
            type("Correo", "start-${UUID.randomUUID()}@test.local")
            type("Contraseña", "secret123")
            type("Nombre de usuario", "ana")
            // The same label serves the start screen and the sign-up form's submit button, reached
            // one after the other.
            tap("Crear cuenta")
            tap("Empecemos")
            tap("Ahora no, anoto a mano")
            tap("No tengo, empezar de cero")
            // Each "Agregar" with no account name says so, also after an account was added.
            tap("Agregar"); compose.waitForIdle()
            // waitForIdle lets the toast post before it is read.
            assertEquals("Ponle un nombre a la cuenta.", ShadowToast.getTextOfLatestToast())
            type("Nombre de la cuenta o tarjeta (ej: Banco X, Ahorros, etc.)", "Banco Azul")
            tap("Agregar")
            waitFor("Ya agregaste: Banco Azul")
            tap("Agregar"); compose.waitForIdle()
            // Two toasts in total: one for each empty-name Agregar, while the successful add shows
            // none.
            assertEquals(2, ShadowToast.shownToastCount())
            tap("Listo, continuar")
            tap("Omitir por ahora") // payment schedule
            waitFor("Crea tus categorías")
            type("Nombre", "Gasolina")
            tap("Agregar")
            tap("Continuar")
            tap("No tengo ninguno")
            tap("Omitir por ahora") // savings goal
            // Grupo is a tab label of the home shell, so its appearance means the onboarding chain
            // is over.
            waitFor("Grupo")
            tap("Acepto") // terms gate of the home shell
            // Waiting for the gate to go away lets the acceptance be handled before the profile is
            // read below.
            waitUntil { compose.onAllNodes(hasText("Acepto")).fetchSemanticsNodes().isEmpty() }
        }
        val userId = AuthRepository().currentUserId()!!
        // legalVersion 1 shows that accepting the terms was written to the profile row.
        assertEquals(1, runBlocking { ProfileRepository().get(userId)?.legalVersion })
        // A category named for fuel is saved as fuel, so its expenses ask for the price per litre.
        assertEquals(listOf(true), runBlocking { CategoryRepository().getAll(userId) }.map { it.isFuel })
    }

    @Test
    fun signInOnTheScreen() {
        val email = "start-${UUID.randomUUID()}@test.local"
        // The account is created directly and then signed out, so only the screen's own sign-in
        // can lead on to onboarding.
        runBlocking { AuthRepository().signUp(email, "secret123", "ana") }
        signOut()
        launch().use {
            tap("Iniciar sesión")
            type("Correo", email)
            type("Contraseña", "secret123")
            tap("Iniciar sesión")
            // Empecemos opens onboarding, which this new user has not started.
            waitFor("Empecemos")
        }
    }

    @Test
    fun forgotPasswordSendsTheLink() {
        signOut()
        launch().use {
            tap("Iniciar sesión")
            tap("¿Olvidaste tu contraseña?")
            // An address that was never registered still reaches the check-your-inbox message.
            type("Correo", "nadie-${UUID.randomUUID()}@test.local")
            tap("Enviar enlace")
            waitFor("Revisa tu bandeja")
        }
    }

    @Test
    fun recoveryLinkImportsTheSessionAndSetsANewPassword() {
        val email = "start-${UUID.randomUUID()}@test.local"
        // signUp leaves a session in the client, and its tokens are captured before signOut clears
        // it locally.
        val session = runBlocking {
            AuthRepository().signUp(email, "secret123", "ana")
            SupabaseClientProvider.client.auth.currentSessionOrNull()!!
        }
        signOut()
        // The tokens travel in the URI fragment with type=recovery, which the test expects to open
        // the new-password screen rather than onboarding.
        launch(
            "moneylog://login-callback#access_token=${session.accessToken}&refresh_token=${session.refreshToken}" +
                "&expires_in=3600&token_type=bearer&type=recovery",
        ).use {
            waitFor("Elige una contraseña nueva")
            type("Contraseña nueva", "nueva456")
            type("Repite la contraseña", "nueva456")
            tap("Guardar contraseña")
            waitFor("Empecemos")
        }
        // Signing in with the new password is the check that the change was saved on the server.
        runBlocking { AuthRepository().signIn(email, "nueva456") }
    }

    @Test
    fun signedInUserWhoFinishedOnboardingIsRestoredIntoTheHomeShell() {
        val userId = signUp()
        runBlocking {
            UserPreferencesRepository().run {
                get(userId) // the setters change an existing row only
                // With all six onboarding flags seen, the restored session is expected to go
                // straight to the home shell.
                setOnboardingImportSeen(userId, true); setOnboardingAccountsSeen(userId, true)
                setOnboardingPaymentScheduleSeen(userId, true); setOnboardingCategoriesSeen(userId, true)
                setOnboardingRecurringSeen(userId, true); setOnboardingGoalSeen(userId, true)
            }
        }
        // Sets the omitido flag in moneylog_acceso before launch; the invite test sets it the same
        // way.
        context.getSharedPreferences("moneylog_acceso", Context.MODE_PRIVATE).edit().putBoolean("omitido", true).commit()
        // Creating the manifest's providers initializes WorkManager before the activity schedules
        // its sync job.
        createManifestProviders(context) // as tools/start.sh starts the app
        launch().use { scenario ->
            waitFor(STRINGS_ES.tabFinances)
            // After login the evening reminder and the background sync are scheduled.
            var alarm: Any? = null
            // onActivity runs its block on the main thread, so the next alarm is read there into a
            // local var and polled until one exists.
            waitUntil { scenario.onActivity { alarm = shadowOf(it.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm() }; alarm != null }
            waitUntil { WorkManager.getInstance(context).getWorkInfosForUniqueWork("expense_sync").get().isNotEmpty() }
        }
    }

    @Test
    fun emailConfirmLinkImportsTheSession() {
        // type=signup in the fragment takes the email-confirmation path, which ends on onboarding
        // like a fresh sign-in.
        val session = runBlocking {
            AuthRepository().signUp("start-${UUID.randomUUID()}@test.local", "secret123", "ana")
            SupabaseClientProvider.client.auth.currentSessionOrNull()!!
        }
        signOut()
        launch(
            "moneylog://login-callback#access_token=${session.accessToken}&refresh_token=${session.refreshToken}" +
                "&expires_in=3600&token_type=bearer&type=signup",
        ).use { waitFor("Empecemos") }
    }

    @Test
    fun inviteLinkOpensTheInviteOfItsGroup() {
        // The first user creates the group and its invite token; the second signUp then switches
        // the client's session to another user who opens the join link.
        signUp()
        val token = runBlocking {
            val repo = JointGroupRepository()
            repo.invite(repo.createGroup("Casa Prueba"))
        }
        signUp()
        context.getSharedPreferences("moneylog_acceso", Context.MODE_PRIVATE).edit().putBoolean("omitido", true).commit()
        // The invite screen names its group, so seeing the name shows that the token was resolved
        // for a user outside the group.
        launch("moneylog://join?token=$token").use { waitFor("Casa Prueba") }
    }
}
