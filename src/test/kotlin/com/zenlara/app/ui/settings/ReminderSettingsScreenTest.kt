/*
 * Tests ReminderSettingsScreen for a freshly signed-up user. The first test edits interval, time
 * and message, saves, and reads the stored settings back. The second test presses the exact-alarm
 * help and switches the fuel alert off. It then checks the started settings intent, the stored
 * flag and that the fuel price field is gone. The host rule initializes WorkManager before each
 * test, and every wait idles the main looper because effects resume on Dispatchers.Main.
 */
package com.zenlara.app.ui.settings

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.ReminderSettingsRepository
import com.zenlara.app.i18n.STRINGS_ES
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The evening reminder settings saved from the Settings tab, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReminderSettingsScreenTest {
    @get:Rule(order = 0)
    val host = object : ComposeHostRule() {
        override fun before() {
            super.before()
            // The app starts WorkManager from its manifest provider, which the test application lacks;
            // the one of an earlier test in this JVM is dropped first.
            WorkManagerImpl.setDelegate(null)
            // WorkManager.initialize throws if an instance already exists, which is why the
            // delegate is cleared first.
            WorkManager.initialize(ApplicationProvider.getApplicationContext<Application>(), Configuration.Builder().build())
        }
    }

    // Effects run on the main thread as in the app, so the alarm is scheduled there after the save.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createComposeRule(Dispatchers.Main)

    @Test
    fun savedIntervalTimeAndMessageAreStored() {
        val userId = runBlocking {
            val email = "rem-${UUID.randomUUID()}@test.local"
            AuthRepository().run { signUp(email, "secret123", "ana"); signIn(email, "secret123"); currentUserId()!! }
        }
        rule.setContent { ReminderSettingsScreen(userId) }
        // 20:00 is the time a new user's settings show once loaded. Waiting for it also keeps that
        // load from overwriting the edits that follow.
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText("20:00").fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText(STRINGS_ES.reminderIntervalLabel).performTextReplacement("3")
        // The time field takes digits only: "2145" is stored as "21:45", as checked at the end.
        rule.onNodeWithText("20:00").performTextReplacement("2145")
        rule.onNodeWithText(STRINGS_ES.reminderMessageLabel).performTextReplacement("Anota el día")
        rule.onNodeWithText(STRINGS_ES.saveButton).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText(STRINGS_ES.reminderSavedLabel).fetchSemanticsNodes().isNotEmpty()
        }
        val stored = runBlocking { ReminderSettingsRepository().get(userId) }
        // All three values are compared in one list, so a failure shows every stored field at
        // once.
        assertEquals(listOf(3, "21:45", "Anota el día"), listOf(stored.intervalDays, stored.timeOfDay, stored.message))
    }

    @Test
    fun exactAlarmHelpOpensItsSettingAndFuelAlertSwitchedOffIsStored() {
        val userId = runBlocking {
            val email = "rem-${UUID.randomUUID()}@test.local"
            AuthRepository().run { signUp(email, "secret123", "ana"); signIn(email, "secret123"); currentUserId()!! }
        }
        rule.setContent { ReminderSettingsScreen(userId) }
        // The stored settings have loaded (interval 1), so their load can't undo the switch below.
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText("Precio por litro").fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodes(hasText(STRINGS_ES.reminderIntervalLabel) and hasText("1")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Activar alarmas exactas").performSemanticsAction(SemanticsActions.OnClick)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The help button starts the system screen for the exact-alarm permission from the
        // application context, where the shadow records it.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        // Among the toggleable nodes, index 1 is the fuel alert switch.
        rule.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
        // The repository is polled inside the wait until the switch has reached storage.
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            !runBlocking { ReminderSettingsRepository().get(userId) }.fuelAlertEnabled
        }
        // With the alert off, the price per litre field is no longer shown.
        assertEquals(0, rule.onAllNodesWithText("Precio por litro").fetchSemanticsNodes().size)
    }
}
