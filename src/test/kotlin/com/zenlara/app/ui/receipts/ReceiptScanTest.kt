package com.zenlara.app.ui.receipts

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Receipt
import com.zenlara.app.data.model.ReceiptItem
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.ReceiptRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import io.github.jan.supabase.postgrest.postgrest
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the running Supabase stand-in (stubs/supabase): its parse-receipt reads text receipts. */
@RunWith(RobolectricTestRunner::class)
class ReceiptScanTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun parsedReceiptIsSavedWithItsLinesAsMovements() = runBlocking {
        val email = "receipt-${UUID.randomUUID()}@test.local"
        val auth = AuthRepository()
        auth.signUp(email, "secret123", "ana")
        auth.signIn(email, "secret123")
        val userId = auth.currentUserId()!!
        val leche = CategoryRepository().add(userId, "Leche")
        val receipts = ReceiptRepository()
        val text = "Super 99\n10/07/2024\nLeche entera 2,50\nPan 1,25\nTotal 3,75"
        val parsed = receipts.parse(
            Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP), "image/jpeg", listOf(leche.id!! to "Leche"), null,
        )
        assertEquals("Super 99", parsed.merchant)
        assertEquals(leche.id, parsed.items.first().categoryId)

        val expenses = ExpenseRepository(DatabaseProvider.get(context))
        val lines = parsed.items.map { EditableItem(it.description, MoneyLogAmountFormat.digitsFor(it.amount), it.categoryId) }
        val items = mutableStateOf(lines)
        val day = LocalDate.parse(parsed.date)
        val date = mutableStateOf(day)
        assertNull(expenses.findDuplicate(userId, lines, true, day))
        var saved = false
        confirm(
            this, mutableStateOf(byteArrayOf(1, 2, 3)), receipts, userId, context, { saved = true }, mutableStateOf(false),
            mutableStateOf(null), items, date, mutableStateOf(null), mutableStateOf(parsed.merchant), expenses,
            mutableStateOf(true), mutableStateOf<Bitmap?>(null), mutableStateOf(null),
        )
        coroutineContext[kotlinx.coroutines.Job]!!.children.forEach { it.join() }
        assertTrue(saved)

        val db = SupabaseClientProvider.client.postgrest
        val receipt = db.from("moneylog_receipts").select { filter { eq("user_id", userId) } }.decodeSingle<Receipt>()
        assertEquals(3.75, receipt.totalAmount!!, 0.0)
        assertEquals(2, db.from("moneylog_receipt_items").select { filter { eq("receipt_id", receipt.id!!) } }.decodeList<ReceiptItem>().size)
        val zona = ZoneId.systemDefault()
        val rows = expenses.getInRange(userId, day.atStartOfDay(zona).toInstant(), day.plusDays(1).atStartOfDay(zona).toInstant())
        assertEquals(listOf("Super 99 · Leche entera", "Super 99 · Pan"), rows.mapNotNull { it.merchant }.sorted())
        // The same receipt again is flagged as a likely duplicate of what the bank already recorded.
        expenses.saveManual(3.75, com.zenlara.app.notifications.parser.TransactionType.EXPENSE, null,
            day.atTime(9, 0).atZone(zona).toInstant(), userId, source = "yappy")
        assertEquals("yappy", expenses.findDuplicate(userId, lines, true, day.plusDays(2))?.source)
    }
}
