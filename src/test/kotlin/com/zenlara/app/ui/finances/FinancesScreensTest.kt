/*
 * Drives each finances sub-screen with Compose test actions under Robolectric, then reads the
 * saved rows back through the repositories to check what the screen wrote. Each test starts with
 * newUser, which signs up and signs in a fresh random account. Repository reads therefore see only
 * that test's data, and single() and one-element lists hold. Amount fields take the typed digits
 * as cents: typing 4000 is checked as 40.0 and 5000 as 50.0. Waits poll for up to 15 seconds
 * because a save finishes asynchronously before the list refreshes.
 */
package com.zenlara.app.ui.finances

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.i18n.STRINGS_ES
import com.zenlara.app.ui.categories.CategoryScreen
import com.zenlara.app.ui.settings.AccountsSettingsScreen
import com.zenlara.app.ui.savings.DebtsScreen
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.ui.recurring.RecurringExpensesScreen
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.ui.savings.SavingsGoalsScreen
import com.zenlara.app.data.repository.SavingsGoalRepository
import com.zenlara.app.data.repository.InformalDebtRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The FINANCES sub-tab screens against the running Supabase stand-in (stubs/supabase). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FinancesScreensTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the compose rule below and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    // Effects run on the main thread, as in the app, so toasts after a network call find a looper.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createComposeRule(Dispatchers.Main)

    /**
     * The random email keeps every test's account new. signIn after signUp leaves a session, and
     * currentUserId()!! throws if none was made, so the test fails early.
     */
    private fun newUser(): String = runBlocking {
        val email = "fin-${UUID.randomUUID()}@test.local"
        val auth = AuthRepository()
        auth.signUp(email, "secret123", "ana")
        auth.signIn(email, "secret123")
        auth.currentUserId()!!
    }

    /**
     * Matches the whole text exactly rather than a substring, and fails after 15 seconds if no
     * node carries it.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun categoryCreatedOnTheScreenIsListedAndSaved() {
        val userId = newUser()
        rule.setContent { CategoryScreen(userId = userId, onFullScreenChange = {}) }
        rule.onNodeWithText("Nueva categoría").performTextInput("Mascotas")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("Mascotas")
        // Reads back through the repository, so this checks that the save reached storage and not
        // just the list on screen. Because the user is new, Mascotas is the only category.
        assertEquals(listOf("Mascotas"), runBlocking { CategoryRepository().getAll(userId) }.map { it.name })
    }

    @Test
    fun accountAddedOnTheScreenReceivesATransfer() {
        val userId = newUser()
        // Banco starts at 100.0 and is created directly, so only Alcancia goes through the add
        // form.
        runBlocking { AccountRepository().add(Account(userId = userId, name = "Banco", accountType = "savings", initialBalance = 100.0)) }
        rule.setContent { AccountsSettingsScreen(userId) }
        rule.onNodeWithText(STRINGS_ES.accountAddButton).performClick()
        rule.onNodeWithText(STRINGS_ES.nameLabel).performTextInput("Alcancia")
        rule.onNodeWithText(STRINGS_ES.saveButton).performClick()
        // The form counts as closed once its name label is gone, which marks the save as finished
        // before the list is checked.
        rule.waitUntil(15_000) { rule.onAllNodesWithText(STRINGS_ES.nameLabel).fetchSemanticsNodes().isEmpty() }
        waitForText("Alcancia")
        rule.onNodeWithText("Transferir").performClick()
        waitForText("Confirmar transferencia")
        // There are two picker buttons here. After Banco is chosen, only one still shows the
        // picker label, which is why the single-node lookup two lines down succeeds.
        rule.onAllNodesWithText(STRINGS_ES.accountPickerButton)[0].performClick()
        // The last match is clicked because Banco also appears elsewhere on screen.
        rule.onAllNodesWithText("Banco").onLast().performClick()
        rule.onNodeWithText(STRINGS_ES.accountPickerButton).performClick()
        rule.onAllNodesWithText("Alcancia").onLast().performClick()
        // Typed as cents, 4000 is 40.00. That leaves Banco at 100 - 40 = 60 and Alcancia at 40, as
        // asserted below.
        rule.onNodeWithText(STRINGS_ES.amountLabel).performTextInput("4000")
        rule.onNodeWithText("Confirmar transferencia").performClick()
        // Waits for exactly one node containing Transfer before the count check below.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Transfer", substring = true)).fetchSemanticsNodes().size == 1 }
        // The list is read again at once, past the shared history's cache, with both halves.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("1 movimientos")).fetchSemanticsNodes().size == 2 }
        val repo = ExpenseRepository(DatabaseProvider.get(ApplicationProvider.getApplicationContext()))
        // A transfer is stored as two rows, both with source transfer.
        assertEquals(listOf("transfer", "transfer"), runBlocking { repo.getAllForBalance(userId) }.map { it.source })
        // Maps each account name to its saldo through the account id. An account missing from the
        // saldos would map to null and fail the equality.
        val saldos = runBlocking {
            val cuentas = AccountRepository().getAll(userId).associate { it.name to it.id!! }
            val s = repo.getOwnSaldosPorCuenta(userId)
            cuentas.mapValues { s[it.value] }
        }
        assertEquals(mapOf("Banco" to 60.0, "Alcancia" to 40.0), saldos)
    }

    @Test
    fun cardChosenAsTransferDestinationIsPrefilledWithWhatWasOwedAtStatement() {
        val userId = newUser()
        runBlocking {
            AccountRepository().add(Account(userId = userId, name = "Banco", accountType = "savings", initialBalance = 100.0))
            // A credit account at -250.0 with statement day 1. Once it is picked as the
            // destination, the 250 owed is expected to prefill the amount.
            AccountRepository().add(Account(userId = userId, name = "Tarjeta", accountType = "credit", initialBalance = -250.0, statementDay = 1, paymentDueDay = 15))
        }
        rule.setContent { AccountsSettingsScreen(userId) }
        waitForText("Tarjeta")
        rule.onNodeWithText("Transferir").performClick()
        waitForText("Confirmar transferencia")
        // Index 1 is the second picker, the destination one according to the test's name.
        rule.onAllNodesWithText(STRINGS_ES.accountPickerButton)[1].performClick()
        rule.onAllNodesWithText("Tarjeta").onLast().performClick()
        // Passes when an editable field, not a plain label, holds text containing 250.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("250", substring = true) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun debtAddedOnTheScreenTakesAPayment() {
        val userId = newUser()
        rule.setContent { DebtsScreen(userId) }
        rule.onNodeWithText("+ Anotar una deuda").performClick()
        rule.onNodeWithText(STRINGS_ES.savingsPersonLabel).performTextInput("Rosa")
        // Typed as cents, 5000 becomes the 50.0 debt asserted below.
        rule.onNodeWithText(STRINGS_ES.amountLabel).performTextInput("5000")
        // Scrolls first, because the button may sit below the visible part of the form.
        rule.onNodeWithText(STRINGS_ES.savingsAddDebtButton).performScrollTo().performClick()
        // This text appearing shows the debt was saved and listed under the person's name.
        waitForText("Le debo a Rosa")
        rule.onNodeWithText("Abrir").performScrollTo().performClick()
        rule.onNodeWithText("Agregar abono").performScrollTo().performClick()
        // Typed as cents, 2000 becomes a payment of 20.0, which paidSoFar for this debt is
        // expected to return.
        rule.onNodeWithText("Monto abonado").performTextInput("2000")
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        // Abonos appearing marks the payment list as shown after the save.
        waitForText("Abonos")
        val repo = InformalDebtRepository()
        val debt = runBlocking { repo.getAll(userId) }.single()
        assertEquals(50.0, debt.amount, 0.0)
        assertEquals(20.0, runBlocking { repo.paidSoFar(debt.id!!) }, 0.0)
    }

    @Test
    fun savingsGoalCreatedOnTheScreenIsListedAndSaved() {
        val userId = newUser()
        rule.setContent { SavingsGoalsScreen(userId) }
        rule.onNodeWithText("+ Nueva meta").performScrollTo().performClick()
        rule.onNodeWithText(STRINGS_ES.nameLabel).performTextInput("Viaje")
        rule.onNodeWithText(STRINGS_ES.savingsTargetAmountLabel).performTextInput("100000")
        rule.onNodeWithText(STRINGS_ES.savingsChooseDeadlineButton).performScrollTo().performClick()
        // Day 28 exists in every month, so the test holds whatever the current month is.
        rule.onNodeWithText("28").performClick()
        // The date picker's own confirm is the last Save node. The form's Save is pressed on the
        // next line, after the picker closes.
        rule.onAllNodesWithText(STRINGS_ES.saveButton).onLast().performClick()
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        // All three conditions must hold: the add button is back, Viaje is listed and the name
        // field is gone, which means the form closed after saving.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("+ Nueva meta").fetchSemanticsNodes().isNotEmpty() && rule.onAllNodes(hasText("Viaje")).fetchSemanticsNodes().isNotEmpty() && rule.onAllNodesWithText(STRINGS_ES.nameLabel).fetchSemanticsNodes().isEmpty() }
        val goal = runBlocking { SavingsGoalRepository().getAll(userId) }.single()
        // Typed as cents, 100000 is a target of 1000.0.
        assertEquals("Viaje" to 1000.0, goal.name to goal.targetAmount)
        // LocalDate.parse expects an ISO yyyy-MM-dd string, so targetDate must be stored in that
        // form.
        assertEquals(28, java.time.LocalDate.parse(goal.targetDate).dayOfMonth)
    }

    @Test
    fun recurringExpenseAddedOnTheScreenIsListedAndSaved() {
        val userId = newUser()
        rule.setContent { RecurringExpensesScreen(userId) }
        rule.onNodeWithText("+ Nuevo recurrente").performScrollTo().performClick()
        rule.onNodeWithText(STRINGS_ES.nameLabel).performTextInput("Internet")
        rule.onNodeWithText(STRINGS_ES.amountLabel).performTextInput("3500")
        // The first dash placeholder opens the day choice, and the 15 picked next becomes
        // dayOfMonth.
        rule.onAllNodesWithText("—")[0].performScrollTo().performClick()
        rule.onNodeWithText("15").performScrollTo().performClick()
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Internet").fetchSemanticsNodes().isNotEmpty() && rule.onAllNodesWithText(STRINGS_ES.nameLabel).fetchSemanticsNodes().isEmpty() }
        val saved = runBlocking { RecurringExpenseRepository().getAll(userId) }.single()
        // Typed as cents, 3500 is 35.0.
        assertEquals(Triple("Internet", 35.0, 15), Triple(saved.name, saved.amount, saved.dayOfMonth))
    }

    @Test
    fun loanAddedFromTheDebtsTabIsListedWithItsBalance() {
        val userId = newUser()
        rule.setContent { DebtsScreen(userId) }
        // Waits for the loan button, because the tab's content loads asynchronously.
        waitForText("+ Agregar préstamo")
        rule.onNodeWithText("+ Agregar préstamo").performScrollTo().performClick()
        rule.onNodeWithText(STRINGS_ES.loans.nameLabel).performTextInput("Auto")
        // Typed as cents, 500000 is today's balance of 5000.0, saved as the loan's only balance
        // entry.
        rule.onNodeWithText("Saldo de hoy").performTextInput("500000")
        // Typed as cents, 25000 is a payment of 250.0.
        rule.onNodeWithText(STRINGS_ES.loans.paymentLabel).performTextInput("25000")
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        // The loan form is closed once its name label is gone.
        rule.waitUntil(15_000) { rule.onAllNodesWithText(STRINGS_ES.loans.nameLabel).fetchSemanticsNodes().isEmpty() }
        waitForText("Auto")
        val repo = LoanRepository()
        val loan = runBlocking { repo.getAll(userId) }.single()
        assertEquals(250.0, loan.paymentAmount!!, 0.0)
        assertEquals(listOf(5000.0), runBlocking { repo.getBalances(loan.id!!) }.map { it.balance })
    }

    @Test
    fun subcategoriesShowOnlyAfterTheirParentIsExpanded() {
        val userId = newUser()
        runBlocking {
            val repo = CategoryRepository()
            // The parent is added first, and its returned id links Luz under it.
            repo.add(userId, "Luz", parentCategoryId = repo.add(userId, "Hogar").id)
        }
        rule.setContent { CategoryScreen(userId = userId, onFullScreenChange = {}) }
        waitForText("Hogar")
        // The child stays out of the tree until its parent's expander, labeled with the child
        // count, is clicked.
        rule.onNodeWithText("Luz").assertDoesNotExist()
        rule.onNodeWithContentDescription("Ver 1 subcategoría").performClick()
        rule.onNodeWithText("Luz").assertExists()
    }
}
