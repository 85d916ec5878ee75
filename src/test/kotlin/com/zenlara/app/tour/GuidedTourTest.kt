/*
 * Runs the home shell for a brand-new user and steps through the coach-mark tour. After "Acepto"
 * is tapped, each entry of TOUR_STEPS must appear; every step but the last is advanced with
 * "Siguiente", and the last with "Listo". The test then waits for the user's preferences to record
 * the tour as seen and for the first step's text to leave the screen. Effects run on
 * Dispatchers.Main under Robolectric, so every wait first runs the main looper's pending work.
 */
package com.zenlara.app.tour

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.MoneyLogHome
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.UserPreferencesRepository
import io.github.jan.supabase.gotrue.auth
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The coach-mark tour in the home shell, against the running Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GuidedTourTest {
    /**
     * Order 0 places this rule outside the compose rule, so it is set up before the compose rule
     * starts its activity.
     */
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createComposeRule(Dispatchers.Main)

    /**
     * Polls for up to 30 seconds. Idling the main looper on each poll lets work posted to the main
     * thread run while the test thread waits.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun tap(text: String) {
        // Matching on both the text and a click action skips plain labels that show the same words
        // as the button.
        waitFor { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test
    fun freshUserWalksTheTourOnceAndItIsSavedAsSeen() {
        val userId = runBlocking(Dispatchers.IO) {
            val email = "tour-${UUID.randomUUID()}@test.local"
            // Waits for the client's auth to finish starting before signing up, so the new session
            // is set on a ready client.
            SupabaseClientProvider.client.auth.awaitInitialization()
            AuthRepository().run { signUp(email, "secret123", "ana"); signIn(email, "secret123"); currentUserId()!! }
        }
        rule.setContent { MoneyLogHome(userId, onLogout = {}, onAccountDeleted = {}) }
        tap("Acepto")
        TOUR_STEPS.forEachIndexed { i, step ->
            waitFor { rule.onAllNodes(hasText(step.text)).fetchSemanticsNodes().isNotEmpty() }
            tap(if (i == TOUR_STEPS.lastIndex) "Listo" else "Siguiente")
        }
        // The preferences are read again on each poll until onboardingTourSeen is true.
        waitFor { runBlocking(Dispatchers.IO) { UserPreferencesRepository().get(userId).onboardingTourSeen } }
        waitFor { rule.onAllNodes(hasText(TOUR_STEPS.first().text)).fetchSemanticsNodes().isEmpty() }
    }
}
