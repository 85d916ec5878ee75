/*
 * Round-trips data through the settings export and import buttons. User A gets a credit account
 * and one expense, and the export button writes a workbook into Downloads through the shadow
 * content resolver. Those bytes are then served under a content URI to the import button, now
 * shown for user B. One composition switches between the two buttons through the user state, so
 * the same activity receives the picker result. The test checks B's imported movement and
 * recreated account, then imports the same bytes again and expects a duplicate flag with nothing
 * to confirm.
 */
package com.zenlara.app.ui.settings

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.i18n.STRINGS_ES
import java.io.ByteArrayInputStream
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

/** Settings export to Downloads, then the same .xlsx imported into a second user, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExportImportRoundTripTest {
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    // Effects run on the main thread as in the app, so what follows the file work touches views there.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    private val auth = AuthRepository()

    private suspend fun newUser(): String {
        val email = "xlsx-${UUID.randomUUID()}@test.local"
        auth.signUp(email, "secret123", "ana")
        auth.signIn(email, "secret123")
        // The id is read right after signIn, so it belongs to the user just created.
        return auth.currentUserId()!!
    }

    // Work finished on Dispatchers.IO resumes on the main looper, which Robolectric runs only when idled.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun exportedWorkbookImportsIntoAnotherUser() {
        val expenses = ExpenseRepository(DatabaseProvider.get(rule.activity))
        val a = runBlocking {
            val a = newUser()
            val visa = AccountRepository().add(Account(userId = a, name = "Visa Oro", accountType = "credit"))
            // The expense points at the Visa account by id, so the workbook has both the account
            // and the link to it to carry over.
            expenses.insertAll(
                listOf(
                    Expense(
                        userId = a, amount = 12.5, type = "expense", accountId = visa.id, merchant = "Café Duran",
                        occurredAt = Timestamps.format(Instant.parse("2024-03-05T15:00:00Z")),
                    ),
                ),
            )
            a
        }
        val resolver = shadowOf(rule.activity.contentResolver)
        var user by mutableStateOf(a)
        // Setting user to b makes the composition swap the export button for the import button in
        // the same activity.
        rule.setContent { if (user == a) ExportDataButton(user) else ImportDataButton(user) }
        rule.onNodeWithText(STRINGS_ES.homeExportButton).performClick()
        // The export counts as done only once the resolver records an update; the insert alone is
        // not enough.
        waitFor { resolver.updateStatements.isNotEmpty() }
        // The Downloads row is made visible once the workbook is written.
        val row = resolver.updateStatements.single()
        assertEquals(0, row.contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        // The shadow resolver hands back the bytes the export wrote under that row's URI.
        val xlsx = rule.activity.contentResolver.openInputStream(row.uri)!!.use { it.readBytes() }

        val b = runBlocking { newUser() }
        user = b
        val file = Uri.parse("content://test/moneylog.xlsx")
        // Registering the bytes under a test content URI lets the import open them as if they came
        // from a document picker.
        resolver.registerInputStream(file, ByteArrayInputStream(xlsx))
        rule.onNodeWithText("Importar desde Excel").performClick()
        val shadowActivity = shadowOf(rule.activity)
        // No picker runs under Robolectric. The intent the button started is answered by hand with
        // RESULT_OK and the file URI as data.
        shadowActivity.receiveResult(shadowActivity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        // The confirm label carries the number of rows to be imported: 1 here, 0 on the repeat
        // below.
        waitForText("Confirmar importación (1)")
        // The review is taller than the test window, so the button is pressed through its semantics.
        rule.onNodeWithText("Confirmar importación (1)").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Se importó 1 movimiento.")

        // B has exactly one movement. The expense's merchant comes back in description, and
        // accountId points to B's own Visa Oro, which the import created with type credit.
        val imported = runBlocking { expenses.getAllForBalance(b) }.single()
        val visaB = runBlocking { AccountRepository().getAll(b) }.single { it.name == "Visa Oro" }
        assertEquals(12.5, imported.amount, 0.0)
        assertEquals("Café Duran", imported.description)
        assertEquals(visaB.id, imported.accountId)
        assertEquals("credit", visaB.accountType)

        // The same file again: its row is what was just imported, so it is flagged and left out.
        val again = Uri.parse("content://test/moneylog-again.xlsx")
        resolver.registerInputStream(again, ByteArrayInputStream(xlsx))
        rule.onNodeWithText("Importar desde Excel").performClick()
        shadowActivity.receiveResult(shadowActivity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(again))
        waitForText("Posible duplicado")
        // The count of 0 shows the flagged row is left out of the import.
        rule.onNodeWithText("Confirmar importación (0)").assertExists()
    }
}
