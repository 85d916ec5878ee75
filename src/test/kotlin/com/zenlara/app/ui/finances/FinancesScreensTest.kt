package com.zenlara.app.ui.finances

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.ui.categories.CategoryScreen
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The FINANCES sub-tab screens against the running Supabase stand-in (stubs/supabase). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FinancesScreensTest {
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val rule = createComposeRule()

    private fun newUser(): String = runBlocking {
        val email = "fin-${UUID.randomUUID()}@test.local"
        val auth = AuthRepository()
        auth.signUp(email, "secret123", "ana")
        auth.signIn(email, "secret123")
        auth.currentUserId()!!
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun categoryCreatedOnTheScreenIsListedAndSaved() {
        val userId = newUser()
        rule.setContent { CategoryScreen(userId = userId, onFullScreenChange = {}) }
        rule.onNodeWithText("Nueva categoría").performTextInput("Mascotas")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("Mascotas")
        assertEquals(listOf("Mascotas"), runBlocking { CategoryRepository().getAll(userId) }.map { it.name })
    }
}
