/*
 * Renders MoneyLogHome directly in a compose rule for a freshly signed-up user and checks the
 * settings tab, FAQ, notification rereading, notifications panel, quick actions and group tab
 * against a running Supabase backend. The user is created while the test instance is constructed,
 * with the tour marked seen, so each test gets its own account. openHome sets the content and
 * passes the terms gate before any tab is opened. waitUntil idles the main looper on every poll so
 * work dispatched to Dispatchers.Main moves forward, and checks that touch the backend run their
 * repository calls on Dispatchers.IO.
 */
package com.zenlara.app

import android.app.Application
import android.app.Notification
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.AppNotification
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.NotificationRepository
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.i18n.STRINGS_EN
import com.zenlara.app.i18n.STRINGS_ES
import com.zenlara.app.notifications.TransactionNotificationListenerService
import com.zenlara.app.tour.TOUR_STEPS
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home shell (top bar, quick actions, Settings tab) of a signed-in user, against the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MoneyLogHomeTest {
    /**
     * Order 0 runs before the compose rule, so the ComponentActivity the rule launches is already
     * registered.
     */
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    /**
     * The effect context is Dispatchers.Main, the same main looper that waitUntil idles.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createComposeRule(Dispatchers.Main)

    /**
     * get first creates the preferences row that setOnboardingTourSeen then updates, and a tour
     * already marked seen does not open over the shell.
     */
    private val userId = runBlocking(Dispatchers.IO) {
        val email = "home-${UUID.randomUUID()}@test.local"
        SupabaseClientProvider.client.auth.awaitInitialization()
        AuthRepository().run { signUp(email, "secret123", "ana"); signIn(email, "secret123"); currentUserId()!! }
            .also { UserPreferencesRepository().run { get(it); setOnboardingTourSeen(it, true) } }
    }

    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String) = waitUntil { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        waitFor(text)
        // onFirst accepts several clickable nodes with the same text and clicks the earliest in
        // tree order, where onNode would fail.
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The home shell past its terms gate, on the given tab. */
    private fun openHome(tab: String? = null) {
        rule.setContent { MoneyLogHome(userId, onLogout = {}, onAccountDeleted = {}) }
        tap("Acepto")
        // With a null tab the shell stays on the tab it opens with.
        tab?.let { tap(it) }
    }

    @Test
    fun languageSwitchToEnglishRelabelsTheShellAndIsSaved() {
        openHome(STRINGS_ES.tabSettings)
        tap(STRINGS_ES.languageEnglish)
        waitFor(STRINGS_EN.settingsLanguageHeader)
        waitFor(STRINGS_EN.tabHome)
        // The saved language is polled because the write can finish after the English labels are
        // already showing.
        waitUntil { runBlocking(Dispatchers.IO) { UserPreferencesRepository().get(userId).language == "en" } }
    }

    @Test
    fun aboutOpensTheFaqAndShowsTheTutorialAgain() {
        openHome(STRINGS_ES.tabSettings)
        tap("Preguntas frecuentes")
        tap("¿Qué es el 🔥 junto a mi nombre?")
        waitFor("Es tu racha de días seguidos")
        tap("Ver tutorial de nuevo")
        // The tour's first step appears again even though this user's tour is marked seen.
        waitFor(TOUR_STEPS.first().text)
    }

    @Test
    fun rereadCapturesABankNotificationStillShowingAndBatteryHelpOpensItsSetting() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The listener is connected and given an active notification before the shell opens, so
        // the reread finds it among the active notifications.
        val service = Robolectric.setupService(TransactionNotificationListenerService::class.java)
        service.onListenerConnected()
        val aviso = Notification.Builder(context, "bg").setContentTitle("Banco General")
            .setContentText("Se pagó $7.50 en Farmacia Arrocha con la tarjeta 1234").build()
        shadowOf(service).addActiveNotification(
            StatusBarNotification("com.bgeneral", "com.bgeneral", 8, null, 0, 0, 0, aviso, Process.myUserHandle(), System.currentTimeMillis()),
        )
        openHome(STRINGS_ES.tabSettings)
        tap("Revisar notificaciones pendientes")
        // The count message shows that one movement was taken from the still-showing notification.
        waitFor("Se capturaron 1 movimiento(s).")
        // The battery-exemption help opens the system's request for this app.
        tap("Quitar restricción de batería")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(context).nextStartedActivity.action)
    }

    @Test
    fun notificationsPanelShowsTheHistoryAndClearsIt() {
        // The row goes straight into moneylog_notifications, so the panel has history without any
        // app flow creating it.
        runBlocking(Dispatchers.IO) {
            SupabaseClientProvider.client.postgrest.from("moneylog_notifications")
                .insert(listOf(AppNotification(userId = userId, type = "info", title = "Luz", message = "Se cobró la luz")))
        }
        openHome()
        // The notifications button is an icon, found by its content description.
        rule.onNode(hasContentDescription("Notificaciones")).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Se cobró la luz")
        tap("Borrar notificaciones")
        // Polls the backend until no recent notifications remain, so the clear must reach the
        // table and not only the screen.
        waitUntil { runBlocking(Dispatchers.IO) { NotificationRepository().recent(userId).isEmpty() } }
    }

    @Test
    fun quickActionsOpenTheTransferAndDebtPaymentDialogs() {
        openHome()
        // The quick-actions menu is opened again before the second choice, so each dialog is
        // reached from the menu.
        rule.onNode(hasContentDescription("Acciones rápidas")).performSemanticsAction(SemanticsActions.OnClick)
        tap("Transferir")
        waitFor("Transferir entre cuentas")
        rule.onNode(hasContentDescription("Acciones rápidas")).performSemanticsAction(SemanticsActions.OnClick)
        tap("Pagar deuda")
        // A new user has no loans or debts, so the debt-payment dialog shows its empty message.
        waitFor("No tienes préstamos ni deudas pendientes")
    }

    @Test
    fun groupCreatedInSettingsIsListedInTheGroupTab() {
        openHome("Grupo")
        // A new user belongs to no group.
        waitFor("No perteneces a ningún grupo todavía.")
        tap(STRINGS_ES.tabSettings)
        // The name field is found by its label and must accept text input.
        rule.onNode(hasSetTextAction() and hasText(STRINGS_ES.jointGroupNameLabel)).performTextInput("Casa Nueva")
        tap(STRINGS_ES.jointGroupCreateButton)
        // Once the group is saved the shell moves to Home.
        waitUntil { rule.onAllNodes(hasText(STRINGS_ES.jointGroupCreateButton)).fetchSemanticsNodes().isEmpty() }
        tap("Grupo")
        waitFor("Casa Nueva")
    }
}
