/*
 * Checks that classifying a fuel expense writes through to the history that the balance screens
 * share. An uncategorised 30.0 expense at merchant "Shell" is saved and that history is read once.
 * Then the fuel category "Gasolina" is picked on ClassificationScreen, which opens a text field
 * for the price per liter. The category must already be in getAllVisibleForBalance before that
 * price is typed, and the price must then reach both that history and the stored row. Once
 * classified, the expense no longer shows on the screen.
 */
package com.zenlara.app.ui.classification

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.i18n.STRINGS_ES
import com.zenlara.app.notifications.parser.TransactionType
import java.time.Instant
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

/** Against the running Supabase stand-in (stubs/supabase). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClassificationScreenTest {
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    // Effects run on the main thread, as on a device, so their toasts can show.
    val rule = createComposeRule(Dispatchers.Main)

    /**
     * Built on the app's local database; the same instance is used for seeding and for every
     * check.
     */
    private val repo = ExpenseRepository(DatabaseProvider.get(ApplicationProvider.getApplicationContext()))

    /**
     * Polls for up to 10 seconds, running pending main-looper work before each check so the
     * screen's effects can move on.
     */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun fuelCategoryIsAssignedAndItsPricePerLiterSaved() {
        val at = Instant.parse("2024-07-03T15:00:00Z")
        val (userId, category) = runBlocking {
            val email = "classify-${UUID.randomUUID()}@test.local"
            val auth = AuthRepository()
            auth.signUp(email, "secret123", "ana")
            auth.signIn(email, "secret123")
            val id = auth.currentUserId()!!
            repo.saveManual(30.0, TransactionType.EXPENSE, null, at, id, merchant = "Shell")
            // Inicio has read the month's history before the user classifies.
            repo.getAllVisibleForBalance()
            // Returns the pair that the destructuring above splits into userId and category.
            id to CategoryRepository().add(id, "Gasolina", isFuel = true)
        }
        rule.setContent { ClassificationScreen(userId) }
        until { rule.onAllNodes(hasText("Shell")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(STRINGS_ES.classifyButton).performClick()
        rule.onNodeWithText("Gasolina").performClick()
        // The price field is the only node here that accepts text input, so its appearance shows
        // that the category pick has been handled.
        until { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // What Inicio reads on return (the shared history) already has the category, then the price.
        assertEquals(category.id, runBlocking { repo.getAllVisibleForBalance() }.single().categoryId)
        rule.onNode(hasSetTextAction()).performTextInput("0.95")
        rule.onNodeWithText("Guardar").performClick()
        until { runBlocking { repo.getAllVisibleForBalance() }.single().pricePerLiter != null }
        // getInRange reads the row back by its one-second window, a second check of the saved
        // price apart from the shared history.
        val row = runBlocking { repo.getInRange(userId, at, at.plusSeconds(1)) }.single()
        assertEquals(0.95, row.pricePerLiter!!, 0.0)
        // The expense counts as classified once saved, so its merchant is expected to be gone from
        // the list.
        rule.onNodeWithText("Shell").assertDoesNotExist()
    }
}
