package com.zenlara.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.JointGroupRepository
import io.github.jan.supabase.gotrue.SignOutScope
import io.github.jan.supabase.gotrue.auth
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's start, from MainActivity, against the running Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp") // tall enough that every button of the start is on screen
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun signUp(): String = runBlocking {
        val email = "start-${UUID.randomUUID()}@test.local"
        AuthRepository().signUp(email, "secret123", "ana")
        AuthRepository().signIn(email, "secret123")
        AuthRepository().currentUserId()!!
    }

    private fun launch(link: String? = null) = ActivityScenario.launch<MainActivity>(
        (if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            .setClass(context, MainActivity::class.java),
    )

    private fun waitFor(text: String) {
        // The main looper's clock moves only when told to, so delays posted on it (as in the app's
        // start) need it advanced while waiting.
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun tap(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun freshInstallShowsSignIn() {
        runBlocking {
            SupabaseClientProvider.client.auth.awaitInitialization()
            SupabaseClientProvider.client.auth.signOut(SignOutScope.LOCAL)
        }
        launch().use {
            waitFor("Crear cuenta")
            compose.onNodeWithText("Iniciar sesión").assertExists()
        }
    }

    @Test
    fun afterSignUpTheOnboardingChainReachesTheHomeShell() {
        signUp()
        launch().use {
            tap("Empecemos")
            tap("Ahora no, anoto a mano")
            tap("No tengo, empezar de cero")
            tap("Ahora no")
            tap("Omitir por ahora") // payment schedule
            waitFor("Crea tus categorías")
            tap("Omitir por ahora")
            tap("No tengo ninguno")
            tap("Omitir por ahora") // savings goal
            waitFor("Grupo")
        }
    }

    @Test
    fun inviteLinkOpensTheInviteOfItsGroup() {
        signUp()
        val token = runBlocking {
            val repo = JointGroupRepository()
            repo.invite(repo.createGroup("Casa Prueba"))
        }
        signUp()
        context.getSharedPreferences("moneylog_acceso", Context.MODE_PRIVATE).edit().putBoolean("omitido", true).commit()
        launch("moneylog://join?token=$token").use { waitFor("Casa Prueba") }
    }
}
