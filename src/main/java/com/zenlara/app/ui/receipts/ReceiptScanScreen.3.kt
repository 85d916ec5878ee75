/*
 * Runs a receipt-scanning screen: the composable keeps its state in remembered Compose state and
 * loads a Bitmap from an image or from the first page of a PDF. The shared analyze step does the
 * decoding and compression on the IO dispatcher, Base64-encodes the bytes and sends them to
 * ReceiptRepository.parse with the category pairs and an optional sender username. A usable result
 * fills merchant, dates, type and editable items; otherwise a Spanish error message is set. Two
 * LaunchedEffects keyed on userId run the 31-day purge and open a receipt by id once both the id
 * and the user are known.
 */
package com.zenlara.app.ui.receipts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.createBitmap
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.data.repository.ReceiptRepository
import com.zenlara.app.data.repository.SavedReceiptRepository
import com.zenlara.app.data.repository.TransactionRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.logging.RemoteErrorLogger
import io.github.jan.supabase.exceptions.RestException
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReceiptScanScreen(contentPadding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val userId by rememberScopedUserId()
    // The repositories are wrapped in remember so each is created once per composition instead of
    // on every recomposition.
    val receiptRepository = remember { ReceiptRepository() }
    val savedRepository = remember { SavedReceiptRepository() }
    val transactionRepository = remember { TransactionRepository() }
    val categoryRepository = remember { CategoryRepository() }

    var previewBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var compressedBytes by remember { mutableStateOf<ByteArray?>(null) }
    var merchant by remember { mutableStateOf("") }
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    // Stays null when the receipt has no date or its date can't be parsed; selectedDate starts at
    // today and changes only when a date parses.
    var receiptDate by remember { mutableStateOf<LocalDate?>(null) }
    var isExpense by remember { mutableStateOf(true) }
    var itemStates by remember { mutableStateOf<List<EditableItem>>(emptyList()) }
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var parsing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var saveMsg by remember { mutableStateOf<String?>(null) }
    // Timestamp of the automatic purge that ran this session.
    var purgeRanAt by remember { mutableStateOf<Instant?>(null) }
    var wantCamera by remember { mutableStateOf(false) }
    var cameraPermissionMessage by remember { mutableStateOf<String?>(null) }
    val launchCamera = { wantCamera = true }
    var savedReceipt by remember { mutableStateOf<ReceiptRow?>(null) }
    var reportReceipt by remember { mutableStateOf<ReceiptRow?>(null) }
    var chargeReceipt by remember { mutableStateOf<ReceiptRow?>(null) }
    var customSplitReceipt by remember { mutableStateOf<ReceiptRow?>(null) }
    var customPaid by remember { mutableStateOf(false) }
    // Custom receipt-share claim: only one of two concurrent charge taps
    // proceeds to entering the amount.
    var chargingId by remember { mutableStateOf<String?>(null) }
    // Auto-open a saved receipt from a profile avatar share.
    var openReceiptId by remember { mutableStateOf<String?>(null) }
    // The effect restarts when openReceiptId or userId changes and returns early while either is
    // null, so a pending id waits for the user. A failed lookup is swallowed, and a null result
    // leaves savedReceipt as it was.
    LaunchedEffect(openReceiptId, userId) {
        val id = openReceiptId ?: return@LaunchedEffect
        val uid = userId ?: return@LaunchedEffect
        runCatching { savedRepository.findOwned(id, uid) }.onSuccess { found ->
            if (found != null) savedReceipt = found
        }
        // Clearing the id restarts this effect, which then exits at once, so each id is looked up
        // only once.
        openReceiptId = null
    }

    var camera by remember { mutableStateOf<CameraCapturePoint?>(null) }

    // Purge receipts (and their images) older than 31 days before loading, so
    // expired images never reach the UI.
    LaunchedEffect(userId) {
        // A failed purge is swallowed, and purgeRanAt is set whether or not the purge succeeded.
        runCatching { ReceiptStorage.run { delete31DaysOld(savedRepository, userId) } }
        purgeRanAt = Instant.now()
    }

    // Takes a loader lambda so the image and PDF paths share one pipeline; the finally block
    // resets parsing on success, failure and cancellation.
    fun analyzeBitmap(loadOriginal: () -> Bitmap?) {
        scope.launch {
            parsing = true
            error = null
            try {
                // Decoding and compression run on the IO dispatcher, and the compressed bytes are
                // what get encoded and stored.
                val bytes = withContext(Dispatchers.IO) {
                    val original = loadOriginal()
                    previewBitmap = original
                    compressBytes(original)
                }
                compressedBytes = bytes
                val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                // Only categories with a non-null id are sent, as (id, name) pairs.
                val cats = categories.mapNotNull { c -> c.id?.let { it to c.name } }
                // The sender's username is optional; a failed profile lookup just leaves it out.
                val senderUsername = try {
                    ProfileRepository().get(userId)?.username
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                val result = receiptRepository.parse(b64, "image/jpeg", cats, senderUsername)
                // A result counts only if it has no error and at least one item; a merchant with
                // an empty item list still shows the error.
                if (result.error == null && result.items.isNotEmpty()) {
                    merchant = result.merchant
                    // LocalDate.parse accepts only the ISO yyyy-MM-dd form; anything else becomes
                    // null and keeps the current selectedDate.
                    receiptDate = result.date?.let {
                        try {
                            LocalDate.parse(it)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    receiptDate?.let { selectedDate = it }
                    // Any type other than "income", null included, is treated as an expense.
                    isExpense = result.type != "income"
                    itemStates = result.items.map {
                        EditableItem(it.description, MoneyLogAmountFormat.digitsFor(it.amount), it.categoryId)
                    }
                } else {
                    error = "No se pudo leer la factura. Intenta con otra foto o PDF, con mejor resolución si es posible."
                }
            } catch (e: CancellationException) {
                throw e // never swallow coroutine cancellation
            } catch (e: Exception) {
                // Log the real cause locally and report it remotely, so both an
                // HTTP error and a network failure are visible.
                val cause = if (e is RestException) "HTTP ${e.statusCode} - ${e.message}" else "${e::class.simpleName}: ${e.message ?: "sin mensaje"}"
                Log.e("MoneyLog", "No se pudo leer la factura - $cause", LogSafe.of(e))
                RemoteErrorLogger.log("ReceiptScanScreen.analyzeBitmap", cause, userId)
                // The user sees a server-status message for HTTP errors and a connection hint for
                // everything else.
                error = if (e is RestException) {
                    "No se pudo leer la factura (el servidor respondió ${e.statusCode}). Intenta de nuevo."
                } else {
                    "No se pudo leer la factura. Revisa tu conexión e intenta de nuevo."
                }
            } finally {
                parsing = false
            }
        }
    }

    fun analyze(uri: Uri) = analyzeBitmap {
        decodeImageBitmap(context, uri)
    }

    fun analyzePdf(uri: Uri) = analyzeBitmap {
        decodePdfFirstPageBitmap(context, uri)
    }
}

/**
 * Decodes in two passes: the first reads only the bounds with no pixel memory, and the second
 * decodes with a power-of-two inSampleSize.
 */
private fun decodeImageBitmap(context: Context, uri: Uri): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // If the bounds can't be read, the sizes stay zero or negative, so the loop never runs and
    // sample stays 1.
    val shortest = minOf(bounds.outWidth, bounds.outHeight)
    var sample = 1
    // Doubles the sample while halving once more still leaves the shortest side at 1024 or above.
    // For a shortest side of 3000: 1500 ≥ 1024 gives 2, then 750 stops, so it decodes at about
    // 1500.
    while (shortest / (sample * 2) >= 1024) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    return context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, opts)?.downscaleTo(1024)
    }
}

/**
 * Only page 0 is rendered. A null descriptor or a PDF with no pages yields null.
 */
private fun decodePdfFirstPageBitmap(context: Context, uri: Uri): Bitmap? =
    context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
        PdfRenderer(fd).use { renderer ->
            if (renderer.pageCount == 0) return@use null
            renderer.openPage(0).use { page ->
                val width = page.width.coerceAtMost(1024)
                val scale = width.toFloat() / page.width.toFloat()
                val height = (page.height * scale).toInt().coerceAtLeast(1)
                var rendered = createBitmap(width, height)
                // The page is drawn onto the existing pixels, so filling with white first keeps
                // unpainted areas from staying transparent.
                rendered.eraseColor(AndroidColor.WHITE)
                page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                rendered = rendered.downscaleTo(1024)
                rendered
            }
        }
    }
