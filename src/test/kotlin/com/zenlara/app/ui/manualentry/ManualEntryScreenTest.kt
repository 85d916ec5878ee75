/*
 * Drives the manual entry screen with Robolectric and Compose against a running backend. Before
 * any content is set, each test signs up a fresh user under a random email and creates an account
 * for that user, so the screen's own loading finds the account. The first test fills the two text
 * fields, saves, waits for onDone and then reads the local expense store for that account. The
 * second test only waits for the balance line of a credit account. Order 0 puts the host rule
 * outside the compose rule.
 */
package com.zenlara.app.ui.manualentry

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.i18n.STRINGS_ES
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Against the running Supabase stand-in (stubs/supabase). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ManualEntryScreenTest {
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Test
    fun savedExpenseReadsBackOnItsAccount() {
        // Sign-up followed by sign-in leaves a session whose id is read back. The account returned
        // by add is kept because its generated id is needed for the query at the end.
        val (userId, account) = runBlocking {
            val email = "manual-${UUID.randomUUID()}@test.local"
            val auth = AuthRepository()
            auth.signUp(email, "secret123", "ana")
            auth.signIn(email, "secret123")
            val id = auth.currentUserId()!!
            id to AccountRepository().add(Account(userId = id, name = "Caja", accountType = "cash"))
        }
        var done = false
        rule.setContent { ManualEntryScreen(userId = userId, onDone = { done = true }) }
        // The screen loads its accounts asynchronously, so the test waits for exactly two editable
        // fields. This makes sure the form is drawn before the fields are picked by index 0 and 1.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("Caja").assertExists()
        // Field 0 takes the amount as digits: "1234" is stored as 12.34, as the assertion below
        // checks.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("1234")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Super 99")
        rule.onNodeWithText(STRINGS_ES.saveButton).performScrollTo().performClick()
        rule.waitUntil(10_000) { done }
        // single() fails the test if the save wrote no row for the account or more than one.
        val row = runBlocking {
            ExpenseRepository(DatabaseProvider.get(ApplicationProvider.getApplicationContext())).getByAccount(account.id!!)
        }.single()
        assertEquals("expense", row.type)
        assertEquals(12.34, row.amount, 0.0)
        assertEquals("Super 99", row.merchant)
    }

    @Test
    fun chosenCardShowsItsRunningBalance() {
        val userId = runBlocking {
            val email = "manual-${UUID.randomUUID()}@test.local"
            AuthRepository().signUp(email, "secret123", "ana")
            AuthRepository().signIn(email, "secret123")
            val id = AuthRepository().currentUserId()!!
            // With an initial balance of -100.0 and no movements, the screen shows exactly that
            // figure to two decimals, "-100.00".
            AccountRepository().add(Account(userId = id, name = "Visa", accountType = "credit", initialBalance = -100.0))
            id
        }
        rule.setContent { ManualEntryScreen(userId = userId, onDone = {}) }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Saldo de la tarjeta: -100.00")).fetchSemanticsNodes().isNotEmpty() }
    }
}
