/*
 * Exercises the receipt flow end to end. The first test draws four text lines on a bitmap and
 * shares it as a PNG through CompartirActivity. ReceiptScanScreen then picks it up, reads it, asks
 * about the earlier bank movement with the same total and saves the line items. The second test
 * calls confirm directly with hand-built state to check that a failed item write takes the receipt
 * back. Each test signs up its own user, and every wait idles the main looper because the compose
 * rule runs effects on Dispatchers.Main.
 */
package com.zenlara.app.ui.receipts

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Receipt
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.ReceiptRepository
import com.zenlara.app.notifications.parser.TransactionType
import io.github.jan.supabase.postgrest.postgrest
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A receipt photo shared to the app, read by the stand-in's OCR (stubs/supabase), reviewed and saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class ReceiptScanTest {
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createComposeRule(Dispatchers.Main)

    /**
     * Each poll idles the Robolectric main looper so that continuations dispatched to
     * Dispatchers.Main run; without it the text would never appear and the wait would time out.
     */
    private fun waitForText(text: String) = rule.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun newUser(): String = runBlocking {
        val email = "receipt-${UUID.randomUUID()}@test.local"
        val auth = AuthRepository()
        auth.signUp(email, "secret123", "ana")
        auth.signIn(email, "secret123")
        auth.currentUserId()!!
    }

    @Test
    fun sharedReceiptPhotoIsReadCheckedForADuplicateAndSavedAsMovements() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val expenses = ExpenseRepository(DatabaseProvider.get(app))
        val userId = newUser()
        // What the bank already recorded for the same purchase.
        runBlocking { expenses.saveManual(11.25, TransactionType.EXPENSE, null, Instant.now(), userId, source = "yappy") }
        val photo = File(app.filesDir, "factura.png")
        val bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 40f; isAntiAlias = true }
        // The lines are drawn 80 px apart starting at y=80, so they sit at 80, 160, 240 and 320
        // inside the 400 px high bitmap.
        listOf("Super 99", "Arroz 4.35", "Aceite 6.90", "Total 11.25").forEachIndexed { i, line ->
            Canvas(bitmap).drawText(line, 40f, 80f + i * 80f, paint)
        }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Only create() is needed: its onCreate leaves the shared image pending, and the screen
        // set next picks it up.
        Robolectric.buildActivity(
            CompartirActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)),
        ).create()
        var saved = false
        rule.setContent { ReceiptScanScreen(userId) { saved = true } }
        waitForText("Aceite")
        rule.onNodeWithText("Confirmar").performScrollTo().performClick()
        waitForText("¿Es el mismo gasto?")
        // Choosing to save anyway keeps the bank movement and also stores the receipt items.
        rule.onNodeWithText("No, guardar igual").performClick()
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); saved }

        val zona = ZoneId.systemDefault()
        val today = LocalDate.now(zona)
        val rows = runBlocking {
            expenses.getInRange(userId, today.atStartOfDay(zona).toInstant(), today.plusDays(1).atStartOfDay(zona).toInstant())
        }
        // Each item becomes its own row, with the store name and item joined in merchant. The
        // Total line produces no row. The yappy row is filtered out, and sorting by merchant fixes
        // the order, putting Aceite before Arroz.
        assertEquals(
            listOf("Super 99 · Aceite" to 6.9, "Super 99 · Arroz" to 4.35),
            rows.filter { it.source != "yappy" }.map { it.merchant to it.amount }.sortedBy { it.first },
        )
    }

    @Test
    fun receiptWhoseLineFailsToSaveIsTakenBackSoTheRetrySavesItOnce() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val expenses = ExpenseRepository(DatabaseProvider.get(app))
        val userId = newUser()
        // The line's category is in no table, so its write fails after the receipt row is stored.
        val items = mutableStateOf(listOf(EditableItem("Arroz", "435", UUID.randomUUID().toString())))
        val error = mutableStateOf<String?>(null)
        // save() builds every argument anew except items and error. Only the category change and
        // the error message carry from the first call to the second.
        fun save() = runBlocking {
            confirm(
                this, mutableStateOf<ByteArray?>(byteArrayOf(1)), ReceiptRepository(), userId, app, {}, mutableStateOf(false), error,
                items, mutableStateOf(LocalDate.now()), mutableStateOf<String?>(null), mutableStateOf<String?>("Super 99"), expenses,
                mutableStateOf(true), mutableStateOf<Bitmap?>(null), mutableStateOf<LocalDate?>(null),
            )
        }
        save()
        // The first attempt stops on the unknown category and reports this message through the
        // error state.
        assertEquals("No se pudo guardar la factura.", error.value)
        // Clearing categoryId removes the failing reference, so the retry's line write can go
        // through.
        items.value = items.value.map { it.copy(categoryId = null) }
        save()
        assertEquals(null, error.value)
        // The receipts table is read straight from the backend. A single row with total 4.35, from
        // the item price "435", shows that the first attempt's receipt was removed rather than
        // kept beside the retry's.
        val receipts = runBlocking { SupabaseClientProvider.client.postgrest.from("moneylog_receipts").select().decodeList<Receipt>() }
        assertEquals(listOf(4.35), receipts.map { it.totalAmount })
        // Exactly one receipt-sourced movement means the failed attempt left no movement behind.
        assertEquals(1, runBlocking { expenses.getAll() }.count { it.source == "receipt" })
    }
}
