/*
 * Exercises three shared form parts on their own, each bound to a local mutableStateOf so the test
 * can read what the component reported. The amount field keeps only digits and shows them as
 * cents. The segmented control reports the tapped key and marks it selected. The delete
 * confirmation runs its action only after "Eliminar" is tapped. Here the compose rule uses its
 * default dispatcher.
 */
package com.zenlara.app.ui.components

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenlara.app.ComposeHostRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MoneyLogComponentsTest {
    // The app's manifest does not declare the test host activity, so it is registered first.
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Test
    fun amountFieldKeepsOnlyDigitsAsCentsUpToTen() {
        // Holds the raw digits that the field reports; the composable reads this state, so each
        // change redraws it.
        var digits by mutableStateOf("")
        rule.setContent { MoneyLogAmountField(digits, { digits = it }, label = "Monto") }
        // The letter and the comma are dropped: "12a,34" leaves "1234", shown as 12.34 with the
        // last two digits as cents.
        rule.onNodeWithText("Monto").performTextInput("12a,34")
        assertEquals("1234", digits)
        rule.onNodeWithText("12.34").assertExists()
        // Appending nine more digits to the four already held would make 13; only the first ten,
        // "1234987654", are kept.
        rule.onNodeWithText("Monto").performTextInput("987654321")
        assertEquals("1234987654", digits)
    }

    @Test
    fun segmentedControlSelectsTheTappedOption() {
        var picked by mutableStateOf("a")
        // The options are pairs of key and label; the callback gets the key, not the label.
        rule.setContent { MoneyLogSegmentedControl(listOf("a" to "Alta", "b" to "Baja"), picked, { picked = it }) }
        rule.onNodeWithText("Baja").performClick()
        assertEquals("b", picked)
        rule.onNodeWithText("Baja").assertIsSelected()
        rule.onNodeWithText("Alta").assertIsNotSelected()
    }

    @Test
    fun deleteRunsOnlyAfterConfirming() {
        var borrados = 0
        rule.setContent {
            val confirmar = rememberConfirmarBorrado()
            // confirmar takes the text for the question and the action; the action is held until
            // the user confirms.
            MoneyLogPrimaryButton("Borrar", { confirmar("la deuda con Ana") { borrados++ } })
        }
        rule.onNodeWithText("Borrar").performClick()
        // Cancel must close the dialog without running the action.
        rule.onNodeWithText("Cancelar").performClick()
        assertEquals(0, borrados)
        rule.onNodeWithText("¿Eliminar la deuda con Ana?").assertDoesNotExist()
        rule.onNodeWithText("Borrar").performClick()
        // Confirming runs the action exactly once and closes the dialog.
        rule.onNodeWithText("Eliminar").performClick()
        assertEquals(1, borrados)
        rule.onNodeWithText("¿Eliminar la deuda con Ana?").assertDoesNotExist()
    }
}
