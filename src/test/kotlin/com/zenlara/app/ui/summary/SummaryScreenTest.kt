/*
 * Compose UI tests for SummaryScreen, run under Robolectric. Each test signs up a new user, then
 * saves that user's accounts, categories, loans and movements through the repositories on a
 * blocking IO call. Only after that does it render the screen. It then waits for the totals the
 * screen derives from that data and asserts on them.
 */
package com.zenlara.app.ui.summary

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.notifications.parser.TransactionType
import com.zenlara.app.notifications.parser.TransactionType.EXPENSE
import com.zenlara.app.notifications.parser.TransactionType.INCOME
import com.zenlara.app.tour.TourState
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SUMMARY tab on data a fresh user saved in the running stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SummaryScreenTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup runs first and its teardown runs
     * last.
     */
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Lazy, so the database is opened on first use inside a test, not when the test class is
     * built.
     */
    private val expenses by lazy { ExpenseRepository(DatabaseProvider.get(ApplicationProvider.getApplicationContext())) }
    private val categories = CategoryRepository()

    /**
     * Blocks the test thread until the suspending repository call finishes, so the data exists
     * before the screen is shown.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * A random email keeps each test's user free of data from other runs; the !! fails the test at
     * once if sign-in left no current user.
     */
    private fun newUser(): String = io {
        val email = "sum-${UUID.randomUUID()}@test.local"
        AuthRepository().signUp(email, "secret123", "ana")
        AuthRepository().signIn(email, "secret123")
        AuthRepository().currentUserId()!!
    }

    /** Saves a movement on the 15th of the month [atras] months back. */
    private fun save(user: String, amount: Double, type: TransactionType, atras: Long, cat: String?, acc: String? = null) = io {
        // Noon on the 15th keeps the movement inside its month even after a time-zone shift; for
        // example, atras = 2 places it two calendar months before the current one.
        val at = YearMonth.now().minusMonths(atras).atDay(15).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
        expenses.saveManual(amount, type, cat, at, user, accountId = acc)
    }

    private fun show(user: String) {
        rule.setContent { SummaryScreen(user, TourState(), onIrACuentas = {}) }
    }

    /**
     * Substring matching also finds the text inside longer labels; waitUntil throws if nothing
     * matches within 20 seconds.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun historicoSumsSavedMovementsByParentCategoryAndAccountOverTheChosenMonths() {
        val user = newUser()
        val banco = io { AccountRepository().add(Account(userId = user, name = "Banco")) }.id
        val comida = io { categories.add(user, "Comida") }.id!!
        // Super is a child of Comida, so the 30 saved against Super must show up under Comida.
        val super_ = io { categories.add(user, "Super", parentCategoryId = comida) }.id
        save(user, 30.0, EXPENSE, 2, super_, banco)
        save(user, 20.0, EXPENSE, 1, comida)
        save(user, 100.0, EXPENSE, 8, comida)
        show(user)
        waitFor("Histórico")
        rule.onNodeWithText("Histórico").performClick()
        waitFor("$50.00") // six months: the subcategory counts for its parent, month 8 is out
        rule.onNodeWithText("Comida").assertExists()
        rule.onNodeWithText("Cuenta").performClick()
        rule.onNodeWithText("Banco").assertExists()
        // The 20 was saved without an account, so it falls under this row, while the 30 falls
        // under Banco.
        rule.onNodeWithText("Sin cuenta").assertExists()
        // The wider window takes in the 100 from eight months back: 30 + 20 + 100 = 150.
        rule.onNodeWithText("12 meses").performClick()
        rule.onNodeWithText("$150.00").assertExists()
    }

    @Test
    fun businessTabShowsProfitAndNetAndGrossMargins() {
        val user = newUser()
        val tienda = io { categories.add(user, "Tienda", isBusiness = true) }.id!!
        val ventas = io { categories.add(user, "Ventas", parentCategoryId = tienda) }.id
        // The roles split costs from expenses: gross margin is (1000 − 400) / 1000 = 60%, and net
        // margin is (1000 − 400 − 100) / 1000 = 50%.
        val insumos = io { categories.add(user, "Insumos", parentCategoryId = tienda, businessRole = "costo") }.id
        val alquiler = io { categories.add(user, "Alquiler", parentCategoryId = tienda, businessRole = "gasto") }.id
        save(user, 1000.0, INCOME, 0, ventas)
        save(user, 400.0, EXPENSE, 0, insumos)
        save(user, 100.0, EXPENSE, 0, alquiler)
        save(user, 999.0, EXPENSE, 0, null) // personal: not the business's
        show(user)
        waitFor("Tienda")
        rule.onNodeWithText("Tienda").performClick()
        // The profit is 1000 − 400 − 100 = 500.
        waitFor("$500.00")
        rule.onNodeWithText("Margen neto 50%").assertExists()
        rule.onNodeWithText("Margen bruto 60%").assertExists()
    }

    @Test
    fun tuFuturoProjectsTheLoanAndWhatAnExtraPaymentSaves() {
        val user = newUser()
        val loans = LoanRepository()
        val loan = io { loans.add(Loan(userId = user, name = "Carro", annualRate = 12.0, paymentAmount = 300.0, abonoMode = "capital")) }
        // The balance is dated today, so the projection starts from 3000 this month.
        io { loans.addBalance(LoanBalance(loanId = loan.id!!, balance = 3000.0, asOf = LocalDate.now().toString())) }
        save(user, 1000.0, INCOME, 0, null)
        show(user)
        // 3000 at 1 % a month paying 300 ends in the 11th month.
        waitFor("Como vas, terminas Carro en")
        // Half of this month's 1000 left over is the ceiling; 100 more a month ends it 3 months sooner.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        // With 400 a month, the balance at 1% grows and falls 3030→2630→2256.30→…→330.99, and the
        // loan is paid in month 8. With 300 a month it is paid in month 11, so 11 − 8 = 3 payments
        // sooner.
        waitFor("3 cuotas antes")
        rule.onNodeWithText("Desde", substring = true).assertExists()
    }
}
