/*
 * Checks the inline edit of a category row. A category "Salud" is added for a fresh user and its
 * row is opened. A limit and the deductible switch are then set and saved, and the stored category
 * is polled until it shows them. The limit field takes digits as cents, so typing 15000 is
 * expected to store a budgetLimit of 150.0.
 */
package com.zenlara.app.ui.categories

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.i18n.STRINGS_ES
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The inline edit of a category row (limit, deductible) against the running Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoryEditTest {
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createComposeRule(Dispatchers.Main)

    @Test
    fun limitAndDeductibleSetOnARowAreSaved() {
        val repo = CategoryRepository()
        val userId = runBlocking {
            val email = "cat-${UUID.randomUUID()}@test.local"
            val auth = AuthRepository()
            auth.signUp(email, "secret123", "ana")
            auth.signIn(email, "secret123")
            // also returns the user id while adding the category before the screen opens, so the
            // first load already holds it.
            auth.currentUserId()!!.also { repo.add(it, "Salud") }
        }
        rule.setContent { CategoryScreen(userId = userId, onFullScreenChange = {}) }
        // Waits up to 15 seconds for the screen's first load to show the row.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Salud")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Salud").performClick()
        rule.onNodeWithText(STRINGS_ES.budgetLimitLabel).performTextInput("15000")
        rule.onNodeWithText("Deducible").performClick()
        // More than one node carries the save text here, and the last one is tapped.
        rule.onAllNodesWithText(STRINGS_ES.saveButton).onLast().performClick()
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // budgetPeriod is expected to be "monthly" although no period was picked, and single()
            // fails if the edit created a second category.
            runBlocking { repo.getAll(userId) }.single().let { it.budgetLimit == 150.0 && it.budgetPeriod == "monthly" && it.deducible }
        }
    }
}
