/*
 * Runs HOME tab tasks (the dashboard, the day detail and payday dialogs, the history rows and the
 * scope pills) against data the test seeds straight through the repositories. Every test seeds a
 * new user's movements, accounts or recurring items first, then composes one screen or dialog. It
 * waits for the text it expects, or polls the repositories until the action's row is stored.
 * Amounts passed to saveManual are plain values, while amounts typed into the screens are read as
 * cents. today is the anchor for recurring items, dialogs and the months compared against.
 */
package com.zenlara.app.ui.home

import android.app.Application
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.DatabaseProvider
import io.github.jan.supabase.gotrue.auth
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.i18n.STRINGS_ES
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.data.repository.RecurringExpenseAmountRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.data.repository.SavingsGoalRepository
import com.zenlara.app.notifications.parser.TransactionType
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** HOME tab jobs against the running Supabase stand-in (stubs/supabase). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeScreenTest {
    /**
     * Order 0 makes this the outer rule, set up before the compose rule.
     */
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * A single repository per test instance, built on the local database from DatabaseProvider,
     * used both to seed movements and to check them.
     */
    private val repo = ExpenseRepository(DatabaseProvider.get(ApplicationProvider.getApplicationContext()))
    /**
     * Read once per test instance. Recurring items use its day of month so they come due today.
     */
    private val today = LocalDate.now()

    private fun newUser(): String = runBlocking {
        val email = "home-${UUID.randomUUID()}@test.local"
        // The client restores a stored session on start; it must not land after this sign-in.
        SupabaseClientProvider.client.auth.awaitInitialization()
        AuthRepository().run { signUp(email, "secret123", "ana"); signIn(email, "secret123"); currentUserId()!! }
    }

    /**
     * Matches a substring and allows up to 40 seconds, so formatted amounts such as -$42.75 match
     * inside longer row text.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(40_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun dashboardShowsASavedExpense() {
        val userId = newUser()
        // 42.75 is passed as a plain value here, not as cents, and is shown as -$42.75.
        runBlocking { repo.saveManual(42.75, TransactionType.EXPENSE, null, Instant.now().minusSeconds(60), userId) }
        rule.setContent { HomeScreen(userId) }
        waitFor("-$42.75")
    }

    @Test
    fun todaysRecurringChargesAreDismissedOrConfirmed() {
        val userId = newUser()
        val recurrentes = RecurringExpenseRepository()
        runBlocking {
            // Two charges are due today, so one can be dismissed and the other confirmed.
            listOf("Internet", "Gimnasio").forEach {
                recurrentes.add(RecurringExpense(userId = userId, name = it, amount = 25.0, dayOfMonth = today.dayOfMonth))
            }
        }
        rule.setContent { HomeScreen(userId) }
        waitFor("Cobros por confirmar")
        rule.onAllNodes(hasText("No se cobró")).onFirst().performClick()
        // There is one Se cobró button per card, and onNodeWithText needs a single match, so this
        // succeeds only once the dismissed card is gone.
        rule.onNodeWithText("Se cobró").performClick()
        // Confirming is checked by a stored movement linked to a recurring expense. Dismissing is
        // checked by the one entry in CobrosDescartados.
        rule.waitUntil(20_000) { runBlocking { repo.getAllForBalance(userId) }.any { it.recurringExpenseId != null } }
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(1, com.zenlara.app.reminder.CobrosDescartados.todos(app).size)
    }

    @Test
    fun dayDetailListsAndDeletesTheDaysMovement() {
        val userId = newUser()
        val at = Instant.now().minusSeconds(60)
        runBlocking { repo.saveManual(18.0, TransactionType.EXPENSE, null, at, userId, merchant = "Farmacia") }
        // Opens the dialog directly on today, without the home screen around it.
        rule.setContent { DayDetailDialog(userId, today, onDismiss = {}, onAddRecurring = {}, onAddManual = {}) }
        waitFor("Farmacia")
        rule.onNodeWithText("Farmacia").performClick()
        // Matches Eliminar anywhere in the content description, ignoring case.
        rule.onNodeWithContentDescription("Eliminar", substring = true, ignoreCase = true).performClick()
        // Done when the one-second window starting at the saved instant has no movement left.
        rule.waitUntil(20_000) { runBlocking { repo.getInRange(userId, at, at.plusSeconds(1)).isEmpty() } }
    }

    @Test
    fun paydayChecklistDistributesThePaycheck() {
        val userId = newUser()
        runBlocking {
            // A variable charge of 30.0 due today and a goal of 100.0 dated today, so both appear
            // on today's checklist.
            RecurringExpenseRepository().add(RecurringExpense(userId = userId, name = "Luz", amount = 30.0, dayOfMonth = today.dayOfMonth, isVariable = true))
            SavingsGoalRepository().add(SavingsGoal(userId = userId, name = "Viaje", targetAmount = 100.0, targetDate = today.toString()))
        }
        rule.setContent { PaydayDialog(userId, today, onDismiss = {}, onAddRecurring = {}, onAddExpense = {}, onChanged = {}) }
        waitFor("Viaje")
        // Typed as cents, 100000 is a paycheck of 1000.00, and 1000 - 30 - 100 = 870 gives the
        // remaining text waited for next.
        rule.onNodeWithText("Monto del pago").performTextInput("100000")
        waitFor("Queda $870.00")
        // By the time the remaining amount shows, the checklist rows are stored with their type
        // and amount.
        val items = runBlocking { PaydayChecklistRepository().getForPayday(userId, today.toString()) }
        assertEquals(setOf("recurring" to 30.0, "savings_goal" to 100.0), items.map { it.itemType to it.amount }.toSet())
        // Luz cobra hoy sin monto del mes: se cierra con el real, que queda como monto del mes.
        rule.onNodeWithText("Monto del mes · Luz").performScrollTo().performClick()
        // Typed as cents, 4550 is 45.5, which is stored as Luz's amount for this month.
        rule.onNodeWithText("Monto del mes").performTextReplacement("4550")
        rule.onNodeWithText("Guardar monto").performScrollTo().performClick()
        val luz = items.first { it.itemType == "recurring" }.itemRefId
        // The lookup goes by expense id first, then by the YearMonth of today.
        rule.waitUntil(20_000) { runBlocking { RecurringExpenseAmountRepository().byExpenseAndMonth(userId) }[luz]?.get(YearMonth.from(today)) == 45.5 }
        rule.onNodeWithText("Guardar ingreso").performScrollTo().performClick()
        // Saving the income stores a payday movement for the full 1000.0.
        rule.waitUntil(20_000) { runBlocking { repo.getAllForBalance(userId) }.any { it.source == "payday" && it.amount == 1000.0 } }
    }

    @Test
    fun historyRowSplitsAnExpenseIntoTwoParts() {
        val userId = newUser()
        val comida = runBlocking { CategoryRepository().add(userId, "Comida") }
        runBlocking { repo.saveManual(30.0, TransactionType.EXPENSE, comida.id, Instant.now().minusSeconds(60), userId) }
        rule.setContent { HomeScreen(userId) }
        waitFor("-$30.00")
        // Scrolls the first scrollable container to index 2 so the history rows are composed.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToIndex(2)
        // Long-pressing the last -$30.00 node opens that row's actions.
        rule.onAllNodes(hasText("-$30.00")).onLast().performTouchInput { longClick() }
        rule.onNodeWithText(STRINGS_ES.editExpenseButton).performScrollTo().performClick()
        rule.onNodeWithText(STRINGS_ES.splitCategoryAddLeg).performClick()
        // The new leg's field is the last text field. Typed as cents, 1000 is 10.00.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("1000")
        rule.onNodeWithText(STRINGS_ES.saveButton).performClick()
        // Passes when the stored amounts, sorted, are exactly 10.0 and 30.0.
        rule.waitUntil(20_000) { runBlocking { repo.getAllForBalance(userId) }.map { it.amount }.sorted() == listOf(10.0, 30.0) }
    }

    /**
     * Creates the primary Banco account and returns it with its id.
     */
    private fun banco(userId: String) = runBlocking { AccountRepository().add(Account(userId = userId, name = "Banco", isPrimary = true)) }

    @Test
    fun decimoIsRecordedOnADecemberDay() {
        val userId = newUser()
        val cuenta = banco(userId)
        // Moves today into December while keeping the day of month, since this test covers a
        // December day.
        rule.setContent { DayDetailDialog(userId, today.withMonth(12), onDismiss = {}, onAddRecurring = {}, onAddManual = {}) }
        rule.onNodeWithText("+ Ingreso fuera de nómina").performClick()
        rule.onNodeWithText("Décimo tercer mes").performClick()
        // Typed as cents, 50000 is 500.0, expected below as a decimo movement on the Banco
        // account.
        rule.onNodeWithText("Monto del décimo").performTextInput("50000")
        rule.onNodeWithText("Ya me lo pagaron").performClick()
        rule.waitUntil(20_000) { runBlocking { repo.getAllForBalance(userId) }.any { it.source == "decimo" && it.amount == 500.0 && it.accountId == cuenta.id } }
    }

    @Test
    fun donutOpensTheCategoryDetailAgainstItsAverage() {
        val userId = newUser()
        val comida = runBlocking { CategoryRepository().add(userId, "Comida") }
        runBlocking {
            repo.saveManual(30.0, TransactionType.EXPENSE, comida.id, Instant.now().minusSeconds(60), userId)
            // A smaller Comida expense two months back gives the category earlier history to be
            // averaged against.
            repo.saveManual(10.0, TransactionType.EXPENSE, comida.id, today.minusMonths(2).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant(), userId)
        }
        rule.setContent { HomeScreen(userId) }
        waitFor("Comida")
        rule.onAllNodes(hasText("$30.00")).onFirst().performScrollTo().performClick()
        // Comida is the only category spent on this month, hence 100%.
        waitFor("100% de tu gasto")
        waitFor("más que tu promedio")
    }

    @Test
    fun automaticReadingPromptOpensNotificationAccess() {
        val userId = newUser()
        rule.setContent { HomeScreen(userId) }
        rule.onNodeWithText("Dar acceso").performScrollTo().performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric records the intent the prompt starts, and its action must be the
        // notification listener detail settings.
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun scopePillsSplitPersonalAndGroupMovements() {
        val userId = newUser()
        val grupos = runBlocking {
            // The shared account belongs to a new group named Casa, and getMyGroups then supplies
            // the scope pills.
            val cuenta = AccountRepository().add(Account(userId = userId, name = "Compartida", groupId = JointGroupRepository().createGroup("Casa")))
            repo.saveManual(11.0, TransactionType.EXPENSE, null, Instant.now().minusSeconds(60), userId)
            // Only the 22.0 expense sits on the group account. The 11.0 expense is personal.
            repo.saveManual(22.0, TransactionType.EXPENSE, null, Instant.now().minusSeconds(60), userId, accountId = cuenta.id)
            JointGroupRepository().getMyGroups()
        }
        rule.setContent { HomeScreen(userId, groups = grupos) }
        waitFor("-$11.00")
        rule.onNodeWithText("Casa").performScrollTo().performClick()
        waitFor("-$22.00")
        // Once Casa is picked, the personal 11.0 movement is no longer composed.
        rule.onNodeWithText("-$11.00").assertDoesNotExist()
    }
}
