/*
 * Runs the settings screens, and some helpers they use, against a running backend. Each test
 * instance signs up its own user while it is being built, so userId and email exist before any
 * rule runs. Screens are drawn with setContent, pressed through semantics actions and waited on
 * with a poll that idles the main looper. The xlsx reader, category type and payday calculator
 * checks call their objects directly, without drawing anything.
 */
package com.zenlara.app.ui.settings

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.categories.TipoDeCategoria
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.FuelPriceRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.i18n.STRINGS_ES
import com.zenlara.app.importing.ExcelImporter
import com.zenlara.app.importing.XlsxReader
import com.zenlara.app.payday.PaydayCalculator
import com.zenlara.app.push.SaludDelPush
import com.zenlara.app.ui.fuel.FuelPriceCard
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings tab screens against the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreensTest {
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    // Effects resume on the main looper as in the app, where the screens show their toasts.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createComposeRule(Dispatchers.Main)

    private val auth = AuthRepository()
    private val email = "set-${UUID.randomUUID()}@test.local"
    /**
     * This runs as the test instance is built, before the rules start. JUnit builds a new instance
     * for each test, so each test has its own account.
     */
    private val userId = runBlocking { auth.signUp(email, "secret123", "ana"); auth.signIn(email, "secret123"); auth.currentUserId()!! }

    private fun waitFor(done: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    /**
     * onFirst takes the first match, so a label shown more than once is pressed where it first
     * appears; the pressing goes through OnClick, so the node need not be on screen.
     */
    private fun press(text: String) = rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun deleteAccountRemovesTheUser() {
        var deleted = false
        rule.setContent { AccountDangerZoneScreen(onSignedOut = {}, onAccountDeleted = { deleted = true }) }
        press("Eliminar mi cuenta")
        press("Sí, eliminar todo")
        waitFor { deleted }
        // Signing in with the old credentials must now fail; runCatching turns the thrown error
        // into a failure result.
        assertTrue(runCatching { runBlocking { auth.signIn(email, "secret123") } }.isFailure)
    }

    @Test
    fun usernameIsSaved() {
        rule.setContent { ProfileSettingsScreen(userId) }
        // Padded input is stored trimmed: "  ana_pty " becomes "ana_pty".
        rule.onNodeWithText(STRINGS_ES.usernameSection).performTextReplacement("  ana_pty ")
        press(STRINGS_ES.saveButton)
        waitFor { rule.onAllNodesWithText("Nombre de usuario guardado.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("ana_pty", runBlocking { ProfileRepository().get(userId) }!!.username)
    }

    @Test
    fun monthlyPaydayIsSaved() {
        var saved = false
        rule.setContent { PaymentScheduleScreen(userId, onSaved = { saved = true }, showProjection = false) }
        // Pressing the dash and then 15 sets the first payday to the 15th, as the stored
        // dayOfMonth1 shows.
        press("—")
        press("15")
        press(STRINGS_ES.saveButton)
        waitFor { saved }
        val schedule = runBlocking { PaymentScheduleRepository().get(userId) }!!
        assertEquals(listOf<Any?>("monthly", 15), listOf(schedule.type, schedule.dayOfMonth1))
    }

    @Test
    fun twoPaydaysWithTheDecimoAreProjectedAndSaved() {
        var saved = false
        rule.setContent { PaymentScheduleScreen(userId, onSaved = { saved = true }) }
        press(STRINGS_ES.periodBiweekly)
        press("—")
        press("15")
        press("—")
        press("30")
        // onNode needs exactly one toggleable node; here that is the switch behind receivesDecimo.
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        press("Con la quincena")
        // The estimate label appears once the décimo is projected, and it has to show before
        // saving.
        waitFor { rule.onAllNodesWithText(STRINGS_ES.decimoTercerMesEstimateLabel, substring = true).fetchSemanticsNodes().isNotEmpty() }
        press(STRINGS_ES.saveButton)
        waitFor { saved }
        val schedule = runBlocking { PaymentScheduleRepository().get(userId) }!!
        assertEquals(
            listOf<Any?>("biweekly", 15, 30, true, true),
            listOf(schedule.type, schedule.dayOfMonth1, schedule.dayOfMonth2, schedule.receivesDecimo, schedule.decimoConQuincena),
        )
    }

    @Test
    fun fuelPriceIsRecorded() {
        rule.setContent { FuelPriceCard(userId) }
        rule.onNodeWithText("Precio por litro").performTextReplacement("3.459")
        press("Guardar precio")
        waitFor { rule.onAllNodesWithText("Vigente desde el", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // points must hold exactly one entry, priced at 3.459.
        assertEquals(3.459, runBlocking { FuelPriceRepository().points(userId) }.single().pricePerLiter, 0.0)
    }

    @Test
    fun pushStatusWaitsForTheFirstNoticeThenShowsArrivals() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // A registered token with no arrival yet is what makes the screen show the waiting state.
        SaludDelPush.anotarTokenRegistrado(context)
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) EstadoDeLosAvisos() }
        waitFor { rule.onAllNodesWithText("Esperando el primer aviso").fetchSemanticsNodes().isNotEmpty() }
        SaludDelPush.anotarLlegada(context)
        // Taking EstadoDeLosAvisos out and putting it back makes it read the status again.
        // waitForIdle lets the removal be applied before shown turns true again.
        shown = false
        rule.waitForIdle()
        shown = true
        waitFor { rule.onAllNodesWithText("Los avisos están llegando").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun signOutEndsTheSession() {
        var signedOut = false
        rule.setContent { AccountDangerZoneScreen(onSignedOut = { signedOut = true }, onAccountDeleted = {}) }
        press("Cerrar sesión")
        waitFor { rule.onAllNodesWithText("¿Cerrar sesión?").fetchSemanticsNodes().isNotEmpty() }
        // With the dialog open, "Cerrar sesión" matches twice; index 1 presses the second match.
        rule.onAllNodesWithText("Cerrar sesión")[1].performSemanticsAction(SemanticsActions.OnClick)
        waitFor { signedOut }
        assertNull(auth.currentUserId())
    }

    @Test
    fun downloadedTemplateReadsBackAsAnImport() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val xlsx = ByteArrayOutputStream()
        // The output stream is registered under row 1 of Downloads, the first row the shadow
        // resolver inserts, so it captures the template's bytes.
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), xlsx)
        rule.setContent { ImportDataButton(userId) }
        press("Descargar plantilla")
        waitFor { shadowOf(context.contentResolver).updateStatements.isNotEmpty() }
        // The captured template is parsed with the importer's own reader. It holds one sample
        // movement and a Visa account of type credit.
        val archivo = ExcelImporter.readAll(ByteArrayInputStream(xlsx.toByteArray()))
        assertEquals(listOf("Café con Ana"), archivo.movimientos.map { it.descripcion })
        assertEquals(listOf("credit"), archivo.cuentas.filter { it.nombre == "Visa" }.map { it.tipo })
    }

    @Test
    fun importReadsCellsWithoutAReferenceInOrderAndTypesTransportAsEssential() {
        val xlsx = ByteArrayOutputStream()
        // A minimal xlsx is a zip holding only sheet1.xml, with cells that have no r attribute.
        // The reader must place them by order, which gives Fecha then Monto in one row.
        ZipOutputStream(xlsx).use { zip ->
            zip.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
            zip.write("""<worksheet><sheetData><row><c t="inlineStr"><is><t>Fecha</t></is></c><c t="inlineStr"><is><t>Monto</t></is></c></row></sheetData></worksheet>""".toByteArray())
        }
        assertEquals(listOf(listOf("Fecha", "Monto")), XlsxReader.read(ByteArrayInputStream(xlsx.toByteArray())))
        // Transporte is typed esencial by its name alone.
        assertEquals("esencial", TipoDeCategoria.porNombre("Transporte"))
    }

    @Test
    fun biweeklyPaydayOnAHolidayRoundedBackIsNeverBeforeTheDayAsked() {
        // Christmas 2026 is a Friday of this cycle; backward rounding pays on the 24th.
        val schedule = PaymentSchedule(userId = userId, type = "biweekly_weekday", weekendRounding = "backward", anchorDate = "2026-12-11")
        // Asked from 20 December, the next payday is the rounded-back 24th. Asked from the 25th,
        // the 24th is already past, so the answer is the next cycle's 8 January.
        assertEquals(LocalDate.of(2026, 12, 24), PaydayCalculator.nextPayday(schedule, LocalDate.of(2026, 12, 20)))
        assertEquals(LocalDate.of(2027, 1, 8), PaydayCalculator.nextPayday(schedule, LocalDate.of(2026, 12, 25)))
        // Between 20 December and 31 January the paydays are 24 December, 8 January and 22
        // January, so the count is 3.
        assertEquals(3, PaydayCalculator.periodsBetween(schedule, LocalDate.of(2026, 12, 20), LocalDate.of(2027, 1, 31), 14))
    }

    @Test
    fun legalDocumentOpensFromItsAsset() {
        rule.setContent { EnlacesLegales() }
        // Pressing the Privacidad link shows the policy, whose title is read from its asset.
        press("Privacidad")
        waitFor { rule.onAllNodesWithText("Política de privacidad").fetchSemanticsNodes().isNotEmpty() }
    }
}
