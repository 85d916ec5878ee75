/*
 * Drives the edit, delete and payment flows of the finance screens for accounts, categories,
 * debts, savings goals, recurring expenses, loans and transfers. Each test uses a fresh user and
 * checks the stored result through the matching repository. Data is seeded with repositories
 * inside runBlocking, the screen is set, and the test taps nodes by text, content description or
 * position. Amounts are typed as digits read as cents, so 4000 becomes 40.0 and 480000 becomes
 * 4800.0. Waits poll for up to 15 seconds, and waitFor also runs pending main-looper work and a
 * suspending repository check on each poll.
 */
package com.zenlara.app.ui.finances

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.RecurringExpenseAmountRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.data.repository.SavingsGoalRepository
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.i18n.STRINGS_ES
import com.zenlara.app.notifications.parser.TransactionType
import com.zenlara.app.savings.PercentSavingsGoal
import com.zenlara.app.ui.categories.CategoryScreen
import com.zenlara.app.ui.recurring.RecurringExpensesScreen
import com.zenlara.app.ui.savings.DebtsScreen
import com.zenlara.app.ui.savings.LoanDetailScreen
import com.zenlara.app.ui.savings.PagarDeudaForm
import com.zenlara.app.ui.savings.SavingsGoalsScreen
import com.zenlara.app.ui.settings.AccountsSettingsScreen
import com.zenlara.app.ui.settings.TransferDialog
import java.time.Instant
import java.time.YearMonth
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
import org.robolectric.shadows.ShadowToast

/** Edit, delete and payment jobs of the FINANCES sub-tabs against the running Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FinancesEditTest {
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createComposeRule(Dispatchers.Main)

    /**
     * Signs up and signs in with a random email so each test sees only its own rows; fails at once
     * if no user id comes back.
     */
    private fun newUser(): String = runBlocking {
        val email = "fin-${UUID.randomUUID()}@test.local"
        val auth = AuthRepository()
        auth.signUp(email, "secret123", "ana")
        auth.signIn(email, "secret123")
        auth.currentUserId()!!
    }

    /**
     * A getter, so each use builds a new ExpenseRepository over the database returned by
     * DatabaseProvider.
     */
    private val expenses get() = ExpenseRepository(DatabaseProvider.get(ApplicationProvider.getApplicationContext()))

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until no node shows the name label, taken here to mean the edit form is gone, and the
     * given text is on screen.
     */
    private fun formClosed(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(STRINGS_ES.nameLabel).fetchSemanticsNodes().isEmpty() && rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The check suspends, so on each poll it runs inside runBlocking after the main looper is
     * idled.
     */
    private fun waitFor(check: suspend () -> Boolean) =
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { check() } }

    @Test
    fun accountIsRenamedMadePrimaryAndDeletedWithItsMovements() {
        val userId = newUser()
        val repo = AccountRepository()
        val caja = runBlocking {
            // Banco starts at 100.0 and Caja at 0.0; one 5.0 expense on Caja gives it the single
            // movement that the screen counts.
            repo.add(Account(userId = userId, name = "Banco", accountType = "savings", initialBalance = 100.0))
            repo.add(Account(userId = userId, name = "Caja", accountType = "cash", initialBalance = 0.0)).also {
                expenses.saveManual(5.0, TransactionType.EXPENSE, null, Instant.now(), userId, accountId = it.id)
            }
        }
        rule.setContent { AccountsSettingsScreen(userId) }
        // A count of one movement shows that the seeded expense is linked to Caja.
        waitForText("1 movimientos")
        rule.onNodeWithText("Caja").performClick()
        rule.onNodeWithText(STRINGS_ES.nameLabel).performTextReplacement("Cajita")
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        waitFor { repo.getAll(userId).any { it.name == "Cajita" } }
        // Waits for the form to close before the next row is tapped, so later taps do not land on
        // the old form.
        formClosed("Cajita")
        rule.onNodeWithText("Banco").performClick()
        rule.onNodeWithText("Marcar como principal").performScrollTo().performClick()
        // The star after the name marks the primary account.
        waitForText("Banco ★")
        rule.onNodeWithText("Cajita").performClick()
        // This tap hits the form's delete button; the next one hits the last node with that text,
        // the confirm button of the dialog it opens.
        rule.onNodeWithText(STRINGS_ES.deleteLabel).performScrollTo().performClick()
        rule.onAllNodesWithText(STRINGS_ES.deleteLabel).onLast().performClick()
        waitFor { repo.getAll(userId).size == 1 }
        assertEquals(listOf("Banco" to true), runBlocking { repo.getAll(userId) }.map { it.name to it.isPrimary })
        // Deleting the account must also delete its movements, so the 5.0 expense is gone.
        assertEquals(0, runBlocking { expenses.getByAccount(caja.id!!) }.size)
    }

    @Test
    fun categoryDetailShowsTheMonthsSpendAndRenamesAndDeletes() {
        val userId = newUser()
        val repo = CategoryRepository()
        // Saves a 12.5 expense dated now under the new category "Hogar", so it counts in the
        // current month's spend shown as 12.50.
        runBlocking { expenses.saveManual(12.5, TransactionType.EXPENSE, repo.add(userId, "Hogar").id, Instant.now(), userId) }
        rule.setContent { CategoryScreen(userId = userId, onFullScreenChange = {}) }
        waitForText("12.50")
        rule.onNodeWithText("Hogar").performClick()
        rule.onNodeWithText("Ver detalle").performClick()
        // The detail repeats the month's spend, so at least two nodes show 12.50 once it has
        // loaded.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("12.50").fetchSemanticsNodes().size >= 2 }
        rule.onNodeWithText(STRINGS_ES.nameLabel).performTextReplacement("Casa")
        // Only the enabled save button is tapped, since more than one node can carry the save
        // text.
        rule.onNode(hasText(STRINGS_ES.saveButton) and isEnabled()).performClick()
        waitFor { repo.getAll(userId).single().name == "Casa" }
        formClosed("Casa")
        rule.onNodeWithText("Casa").performClick()
        rule.onNodeWithText("Ver detalle").performClick()
        // onFirst picks the detail's delete button, and onLast on the next line picks the
        // confirmation.
        rule.onAllNodesWithText(STRINGS_ES.deleteLabel).onFirst().performScrollTo().performClick()
        rule.onAllNodesWithText(STRINGS_ES.deleteLabel).onLast().performClick()
        waitFor { repo.getAll(userId).isEmpty() }
    }

    @Test
    fun debtIsMarkedPaidThenDeleted() {
        val userId = newUser()
        val repo = InformalDebtRepository()
        // The direction owed_by_me is shown as "Le debo a Rosa".
        runBlocking { repo.add(InformalDebt(userId = userId, personName = "Rosa", amount = 50.0, direction = "owed_by_me")) }
        rule.setContent { DebtsScreen(userId) }
        waitForText("Le debo a Rosa")
        rule.onNodeWithText("Abrir").performScrollTo().performClick()
        rule.onNodeWithText(STRINGS_ES.debtPaidButton).performScrollTo().performClick()
        // Marking the debt paid must set status "paid" and record a single 50.0 expense, the full
        // amount owed.
        waitFor { repo.getAll(userId).single().status == "paid" && expenses.getAllVisibleForBalance(fresco = true).map { it.amount to it.type } == listOf(50.0 to "expense") }
        rule.onNodeWithContentDescription("Eliminar deuda de Rosa").performScrollTo().performClick()
        rule.onAllNodesWithText(STRINGS_ES.deleteLabel).onLast().performClick()
        waitFor { repo.getAll(userId).isEmpty() }
    }

    @Test
    fun savingsGoalIsEditedAndAnotherDeletedAndAPercentGoalSet() {
        val userId = newUser()
        val repo = SavingsGoalRepository()
        runBlocking {
            repo.add(SavingsGoal(userId = userId, name = "Viaje", targetAmount = 1000.0, targetDate = "2030-01-01"))
            repo.add(SavingsGoal(userId = userId, name = "Auto", targetAmount = 5000.0, targetDate = "2031-01-01", priority = 2))
        }
        rule.setContent { SavingsGoalsScreen(userId) }
        waitForText("Viaje")
        // Taps 40 pixels right of the node's left edge rather than its center; the node is found
        // by substring because its text holds more than the name.
        rule.onNodeWithText("Viaje", substring = true).performTouchInput { click(centerLeft + Offset(40f, 0f)) }
        rule.onNodeWithText(STRINGS_ES.nameLabel).performTextReplacement("Playa")
        // 200000 is read as cents and must store a target of 2000.0.
        rule.onNodeWithText(STRINGS_ES.savingsTargetAmountLabel).performTextReplacement("200000")
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        waitFor { repo.getAll(userId).any { it.name == "Playa" && it.targetAmount == 2000.0 } }
        rule.onNodeWithContentDescription("Eliminar Auto").performScrollTo().performClick()
        rule.onAllNodesWithText(STRINGS_ES.deleteLabel).onLast().performClick()
        waitFor { repo.getAll(userId).size == 1 }
        rule.onNodeWithText("Poner una meta por porcentaje").performScrollTo().performClick()
        // The comma decimal "12,5" must be read as 12.5 percent and stored as the fraction 0.125.
        rule.onNodeWithText("Porcentaje que quieres guardar").performTextInput("12,5")
        rule.onNodeWithText("Guardar").performScrollTo().performClick()
        waitFor { UserPreferencesRepository().get(userId).savingsPercentGoal == 0.125 }
        waitForText("Tu meta: 12.5% de lo que ganes")
    }

    @Test
    fun percentGoalCarriesNothingOverFromTheFirstMonthOfIncome() {
        val income = mapOf(YearMonth.of(2026, 1) to 1000.0)
        // With 1000.0 earned in January 2026 and a 10 percent goal, February's expected plan is
        // 100.0, 0.0 and 1000.0. The 100.0 is 10 percent of that income, and per the test's name
        // nothing is carried over.
        assertEquals(PercentSavingsGoal.Plan(100.0, 0.0, 1000.0), PercentSavingsGoal.planFor(10.0, income, YearMonth.of(2026, 2)))
    }

    @Test
    fun recurringExpenseIsEditedPaysItsOutstandingBalanceAndIsDeleted() {
        val userId = newUser()
        val repo = RecurringExpenseRepository()
        // Gym charges 20.0 on day 5 and starts with 100.0 outstanding.
        runBlocking { repo.add(RecurringExpense(userId = userId, name = "Gym", amount = 20.0, dayOfMonth = 5, outstandingBalance = 100.0)) }
        rule.setContent { RecurringExpensesScreen(userId) }
        waitForText("Gym")
        rule.onNodeWithText("Gym").performClick()
        rule.onNodeWithText(STRINGS_ES.nameLabel).performTextReplacement("Gimnasio")
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        waitFor { repo.getAll(userId).single().name == "Gimnasio" }
        formClosed("Gimnasio")
        rule.onNodeWithText("Gimnasio").performClick()
        rule.onNodeWithText("Abonar al pendiente").performScrollTo().performClick()
        // 4000 is read as a payment of 40.00.
        rule.onNodeWithText("Monto del abono").performTextInput("4000")
        rule.onAllNodesWithText(STRINGS_ES.saveButton).onLast().performScrollTo().performClick()
        // The 40.0 payment must lower the outstanding balance from 100.0 to 60.0 and be recorded
        // as one 40.0 expense.
        waitFor { repo.getAll(userId).single().outstandingBalance == 60.0 && expenses.getAllVisibleForBalance(fresco = true).map { it.amount } == listOf(40.0) }
        // Here delete is a single tap, with no confirm step before the row is gone.
        rule.onNodeWithText(STRINGS_ES.deleteLabel).performScrollTo().performClick()
        waitFor { repo.getAll(userId).isEmpty() }
    }

    @Test
    fun transferMarkedForASavingsGoalCountsAsItsContribution() {
        val userId = newUser()
        val goals = SavingsGoalRepository()
        runBlocking {
            AccountRepository().add(Account(userId = userId, name = "Banco", accountType = "savings", initialBalance = 100.0))
            AccountRepository().add(Account(userId = userId, name = "Alcancia", accountType = "savings", initialBalance = 0.0))
            goals.add(SavingsGoal(userId = userId, name = "Viaje", targetAmount = 1000.0, targetDate = "2030-01-01"))
        }
        rule.setContent { TransferDialog(userId, {}, {}) }
        // This text shows that the dialog has loaded with no goal chosen.
        waitForText("Para la meta: Ninguna")
        // Index 0 is the origin picker. Once Banco fills it, only one node keeps the picker text,
        // which onNodeWithText on the next picker needs.
        rule.onAllNodesWithText(STRINGS_ES.accountPickerButton)[0].performClick()
        rule.onNodeWithText("Banco").performClick()
        rule.onNodeWithText(STRINGS_ES.accountPickerButton).performClick()
        // Alcancia can show in more than one node, and the last one is tapped.
        rule.onAllNodesWithText("Alcancia").onLast().performClick()
        rule.onNodeWithText(STRINGS_ES.amountLabel).performTextInput("4000")
        rule.onNodeWithText("Para la meta: Ninguna").performScrollTo().performClick()
        rule.onNodeWithText("Viaje").performClick()
        rule.onNodeWithText("Confirmar transferencia").performScrollTo().performClick()
        // The goal id is read right after confirming; the goal has existed since setup, so this
        // does not wait on the transfer.
        val goalId = runBlocking { goals.getAll(userId) }.single().id!!
        // The 4000 typed is 40.0, and the transfer must count as that much toward the goal.
        waitFor { goals.contributedSoFar(goalId) == 40.0 }
    }

    @Test
    fun loanTakesABalanceReadingAPaymentAndAnEdit() {
        val userId = newUser()
        val repo = LoanRepository()
        val loanId = runBlocking {
            AccountRepository().add(Account(userId = userId, name = "Caja", accountType = "cash", initialBalance = 0.0))
            // A cash account exists before the loan is added with a payment amount of 250.0.
            repo.add(Loan(userId = userId, name = "Auto", paymentAmount = 250.0))
        }.id!!
        rule.setContent { LoanDetailScreen(userId, loanId, {}) }
        waitForText(STRINGS_ES.loans.recordBalance)
        rule.onNodeWithText(STRINGS_ES.loans.recordBalance).performScrollTo().performClick()
        rule.onNodeWithText(STRINGS_ES.amountLabel).performTextInput("480000")
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        // 480000 is read as cents, so a single balance reading of 4800.0 is expected.
        waitFor { repo.getBalances(loanId).map { it.balance } == listOf(4800.0) }
        rule.onNodeWithText(STRINGS_ES.loans.recordPayment).performScrollTo().performClick()
        // Waits until the payment button is enabled before the amount is typed.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Registrar pago") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The amount is replaced rather than appended to, so any value already in the field is
        // dropped; 30000 becomes 300.0.
        rule.onNodeWithText(STRINGS_ES.amountLabel).performTextReplacement("30000")
        rule.onNodeWithText("Registrar pago").performScrollTo().performClick()
        waitFor { repo.getPayments(loanId).map { it.amount } == listOf(300.0) }
        rule.onNodeWithText("Editar").performScrollTo().performClick()
        // 27000 replaces the payment amount and must store 270.0.
        rule.onNodeWithText(STRINGS_ES.loans.paymentLabel).performTextReplacement("27000")
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        waitFor { repo.getAll(userId).single().paymentAmount == 270.0 }
    }

    @Test
    fun cardPayoffPlanChosenOnTheCardIsSaved() {
        val userId = newUser()
        val repo = AccountRepository()
        // The card starts at -1000.0 with a 2000.0 credit limit; for this card, the plan the
        // screen offers is expected to store a monthly payment of 85.0.
        runBlocking { repo.add(Account(userId = userId, name = "Tarjeta", accountType = "credit", initialBalance = -1000.0, creditLimit = 2000.0)) }
        rule.setContent { AccountsSettingsScreen(userId) }
        waitForText("Arma tu plan de pago ▾")
        rule.onNodeWithText("Arma tu plan de pago ▾").performScrollTo().performClick()
        rule.onNodeWithText("Usar este plan").performScrollTo().performClick()
        waitFor { repo.getAll(userId).single().planMonthlyPayment == 85.0 }
        // After the plan is saved, the card shows its plan line.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Tu plan:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun creditCardAddedWithItsDetailsIsSharedWithTheGroupAndTakesCardDigits() {
        val userId = newUser()
        // Creating a group first lets the new-account form offer sharing with "Familia".
        val groupId = runBlocking { JointGroupRepository().createGroup("Familia") }
        val repo = AccountRepository()
        rule.setContent { AccountsSettingsScreen(userId) }
        rule.onNodeWithText(STRINGS_ES.accountAddButton).performClick()
        rule.onNodeWithText(STRINGS_ES.nameLabel).performTextInput("Visa")
        rule.onNodeWithText(STRINGS_ES.accountTypeCredit).performClick()
        // The amount owed on the card, 50000 or 500.0, is expected to be stored as an initial
        // balance of -500.0, and the limit of 200000 as 2000.0.
        rule.onNodeWithText(STRINGS_ES.accountCardOwedLabel).performTextInput("50000")
        rule.onNodeWithText(STRINGS_ES.accountCreditLimitLabel).performTextInput("200000")
        waitForText("Compartir con Familia")
        // The last switch on the form is taken as the share switch, so adding a switch below it
        // would change what this taps.
        rule.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        formClosed("Visa")
        // Read without polling, since formClosed has already waited for the saved card to show.
        val card = runBlocking { repo.getAll(userId) }.single()
        assertEquals(listOf("credit", -500.0, 2000.0, groupId), listOf(card.accountType, card.initialBalance, card.creditLimit, card.groupId))
        rule.onNodeWithText("Visa").performClick()
        rule.onNodeWithText("Últimos 4 dígitos de tarjetas").performTextInput("1234")
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        // The four digits are stored as a one-item list.
        waitFor { repo.getAll(userId).single().cardDigits == listOf("1234") }
    }

    @Test
    fun categoryIsMovedUnderAParentFromItsDetail() {
        val userId = newUser()
        val repo = CategoryRepository()
        // The block returns Hogar, the last category added, to compare against Luz's parent.
        val hogar = runBlocking { repo.add(userId, "Luz"); repo.add(userId, "Hogar") }
        rule.setContent { CategoryScreen(userId = userId, onFullScreenChange = {}) }
        waitForText("Luz")
        rule.onNodeWithText("Luz").performClick()
        rule.onNodeWithText("Ver detalle").performClick()
        // Hogar shows both in the list and among the detail's parent choices, and the last node is
        // tapped.
        rule.onAllNodesWithText("Hogar").onLast().performScrollTo().performClick()
        // Picking the parent saves right away, with no save tap.
        waitFor { repo.getAll(userId).single { it.name == "Luz" }.parentCategoryId == hogar.id }
        // Saved from the same dialog with another window, the category stays under its new parent.
        rule.onNodeWithText("12 m").performScrollTo().performClick()
        rule.onNode(hasText(STRINGS_ES.saveButton) and isEnabled()).performClick()
        waitFor { repo.getAll(userId).single { it.name == "Luz" }.averageWindowMonths == 12 }
        // Saving the 12-month window must keep the parent set in the step before.
        assertEquals(hogar.id, runBlocking { repo.getAll(userId) }.single { it.name == "Luz" }.parentCategoryId)
    }

    @Test
    fun savingsGoalMovedDownSwapsPriorities() {
        val userId = newUser()
        val repo = SavingsGoalRepository()
        runBlocking {
            repo.add(SavingsGoal(userId = userId, name = "Viaje", targetAmount = 1000.0, targetDate = "2030-01-01", priority = 1))
            repo.add(SavingsGoal(userId = userId, name = "Auto", targetAmount = 5000.0, targetDate = "2031-01-01", priority = 2))
        }
        rule.setContent { SavingsGoalsScreen(userId) }
        waitForText("Auto")
        // Moving Viaje down must swap the two priorities, so sorting by priority puts Auto first.
        rule.onNodeWithContentDescription("Bajar prioridad de Viaje").performScrollTo().performClick()
        waitFor { repo.getAll(userId).sortedBy { it.priority }.map { it.name } == listOf("Auto", "Viaje") }
    }

    @Test
    fun recurringExpenseEditedToAccountCategoryTwoChargesVariableEveryTwoMonths() {
        val userId = newUser()
        val repo = RecurringExpenseRepository()
        val (bancoId, deporteId) = runBlocking {
            repo.add(RecurringExpense(userId = userId, name = "Gym", amount = 20.0, dayOfMonth = 5))
            AccountRepository().add(Account(userId = userId, name = "Banco", accountType = "savings", initialBalance = 0.0)).id to CategoryRepository().add(userId, "Deporte").id
        }
        rule.setContent { RecurringExpensesScreen(userId) }
        waitForText("Gym")
        rule.onNodeWithText("Gym").performClick()
        rule.onNodeWithText("Cuenta: ninguna").performScrollTo().performClick()
        rule.onNodeWithText("Banco").performClick()
        // Picking the account saves at once, before the form's save button is tapped.
        waitFor { repo.getAll(userId).single().accountId == bancoId }
        rule.onNode(hasText("Categoría:", substring = true)).performScrollTo().performClick()
        rule.onNodeWithText("Deporte").performClick()
        // Switches and the dash pickers are found by position, so reordering controls on this form
        // changes what each index hits.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodesWithText("—")[0].performScrollTo().performClick()
        rule.onNodeWithText("20").performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.onNodeWithText("Varios meses").performScrollTo().performClick()
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        // After saving, the second charge day must be 20, the expense variable and repeating every
        // 2 months, and its category Deporte.
        waitFor { repo.getAll(userId).single().let { listOf(it.secondDayOfMonth, it.isVariable, it.everyMonths, it.categoryId) == listOf(20, true, 2, deporteId) } }
    }

    @Test
    fun variableRecurringShowsThisMonthsChargeAgainstItsAverage() {
        val userId = newUser()
        runBlocking {
            val id = RecurringExpenseRepository().add(RecurringExpense(userId = userId, name = "Luz", amount = 40.0, dayOfMonth = 5, isVariable = true)).id!!
            // Last month is set to 35.0 and this month to 45.0.
            RecurringExpenseAmountRepository().setAmount(userId, id, YearMonth.now().minusMonths(1), 35.0)
            RecurringExpenseAmountRepository().setAmount(userId, id, YearMonth.now(), 45.0)
        }
        rule.setContent { RecurringExpensesScreen(userId) }
        // The average shown is 35.00 rather than 40.00, the mean of both months, so this month's
        // 45.00 is left out of it.
        waitForText("Este mes: 45.00 · promedio 35.00")
    }

    @Test
    fun debtPaymentFormRefusesMoreThanOwedAndRecordsThePayment() {
        val userId = newUser()
        val repo = InformalDebtRepository()
        runBlocking {
            AccountRepository().add(Account(userId = userId, name = "Caja", accountType = "cash", initialBalance = 0.0))
            repo.add(InformalDebt(userId = userId, personName = "Rosa", amount = 50.0, direction = "owed_by_me"))
        }
        rule.setContent { PagarDeudaForm(userId = userId, onSaved = {}) }
        // Waits until the payment button is enabled before the amount is typed.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Registrar pago") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // 6000 is 60.0, more than the 50.0 owed, so a toast must refuse the payment.
        rule.onNodeWithText(STRINGS_ES.amountLabel).performTextReplacement("6000")
        rule.onNodeWithText("Registrar pago").performClick()
        // The toast is read through Robolectric's shadow; it can show because effects run on the
        // main thread.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Eso es más de lo que debes") == true }
        rule.onNodeWithText(STRINGS_ES.amountLabel).performTextReplacement("2000")
        // 2000 is 20.0, within the 50.0 owed.
        rule.onNodeWithText("Registrar pago").performClick()
        val debtId = runBlocking { repo.getAll(userId) }.single().id!!
        // The payment must count 20.0 toward the debt and add a single 20.0 expense.
        waitFor { repo.paidSoFar(debtId) == 20.0 && expenses.getAllVisibleForBalance(fresco = true).map { it.amount } == listOf(20.0) }
    }
}
