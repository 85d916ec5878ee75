/*
 * Turns a reviewed receipt photo and its edited lines into saved records, and holds the small
 * helpers the receipt scan screen uses on its Compose state. `confirm` reads the JPEG bytes made
 * by `downscaleTo` and `compressBytes`, then in a coroutine uploads the photo, creates the receipt
 * and its items, and saves one transaction per line with a positive amount. When every write
 * succeeds it clears the form and calls `onSaved`. If a write fails, it deletes the receipt it
 * created and drops the lines already processed, so a retry does not write them again. The
 * screen's `MutableState` objects are shared through parameters, and `compressedBytes` must be set
 * before `confirm` does anything.
 */
package com.zenlara.app.ui.receipts

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.Receipt
import com.zenlara.app.data.model.ReceiptItem
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.ReceiptRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.notifications.parser.TransactionType
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Saving a confirmed receipt and its items, and small setters for the receipt scan screen's state.
internal fun confirm(scope: kotlinx.coroutines.CoroutineScope, compressedBytes: MutableState<ByteArray?>, receiptRepository: ReceiptRepository, userId: String, context: android.content.Context, onSaved: () -> Unit, confirming: MutableState<Boolean>, error: MutableState<String?>, itemStates: MutableState<List<EditableItem>>, selectedDate: MutableState<LocalDate>, selectedAccountId: MutableState<String?>, merchant: MutableState<String?>, expenseRepository: ExpenseRepository, isExpense: MutableState<Boolean>, previewBitmap: MutableState<Bitmap?>, receiptDate: MutableState<LocalDate?>) {
    // With no compressed photo the call returns at once, so no coroutine starts and `confirming`
    // and `error` keep their values.
    val bytes = readCompressedBytes(compressedBytes) ?: return
    scope.launch {
        // `confirming` stays true for the whole coroutine, and the `finally` block clears it
        // whatever the outcome.
        setConfirming(confirming, true)
        setError(error, null)
        // What this try has written, so that a failure can take it back before the user retries.
        var created: Receipt? = null
        // Counts the lines the loop below has finished, including lines skipped for a zero amount,
        // so the failure path can drop exactly those lines.
        var savedLines = 0
        try {
            // The upload comes first, so if it throws, `created` is still null and there is
            // nothing to roll back.
            val path = receiptRepository.uploadPhoto(userId, bytes)
            // An amount that does not parse counts as 0.0, so lines parsing to 10.0 and null give
            // a total of 10.0.
            val total = readItemStates(itemStates).sumOf { item -> MoneyLogAmountFormat.toDoubleOrNull(item.amountDigits) ?: 0.0 }
            // Fecha del recibo para los gastos: hoy → ahora, de lo contrario 12:00 locales.
            val spendInstant = if (readSelectedDate(selectedDate) == LocalDate.now()) {
                Instant.now()
            } else {
                readSelectedDate(selectedDate).atTime(12, 0)
                    .atZone(ZoneId.systemDefault()).toInstant()
            }
            // The stored receipt always has status "confirmed", and its account may be null when
            // none is selected.
            val receipt = Receipt(
                userId = userId, accountId = readAccountId(selectedAccountId), photoPath = path,
                merchant = readMerchant(merchant), occurredAt = Timestamps.format(spendInstant),
                totalAmount = total, status = "confirmed",
            )
            created = receiptRepository.createReceipt(receipt)
            // Items are written only when the created receipt has an id; without one, the loop
            // below still saves the transactions.
            created.id?.let { receiptId ->
                receiptRepository.createItems(readItemStates(itemStates).map { item ->
                    ReceiptItem(receiptId = receiptId, userId = userId, description = item.description,
                        amount = MoneyLogAmountFormat.toDoubleOrNull(item.amountDigits) ?: 0.0, categoryId = item.categoryId)
                })
            }
            // Cada línea del recibo ES un gasto: una transacción por línea, la
            // misma fecha y categoría que se eligió.
            readItemStates(itemStates).forEach { item ->
                val amount = MoneyLogAmountFormat.toDoubleOrNull(item.amountDigits) ?: 0.0
                // Lines at zero or below, or that do not parse, create no transaction but still
                // advance `savedLines`.
                if (amount > 0) {
                    expenseRepository.saveManual(
                        amount = amount,
                        type = if (readIsExpense(isExpense)) TransactionType.EXPENSE else TransactionType.INCOME,
                        categoryId = item.categoryId,
                        occurredAt = spendInstant,
                        userId = userId,
                        source = "receipt",
                        accountId = readAccountId(selectedAccountId),
                        merchant = listOfNotNull(readMerchant(merchant), item.description.takeIf { it.isNotBlank() })
                            .joinToString(" · "),
                    )
                }
                // The count goes up only after `saveManual` returns, so a line whose save throws
                // stays in the list for the retry.
                savedLines++
            }
            // Form state is reset only after every write succeeded; on failure the unsaved lines stay
            // so the user can retry.
            MoneyLogToast.saved(context)
            setPreviewBitmap(previewBitmap, null)
            setCompressedBytes(compressedBytes, null)
            setMerchant(merchant, null)
            setReceiptDate(receiptDate, null)
            setSelectedDate(selectedDate, LocalDate.now())
            setIsExpense(isExpense, true)
            setItemStates(itemStates, emptyList())
            // `onSaved` runs only after the form state has been reset.
            onSaved()
        } catch (e: CancellationException) {
            // Rethrowing keeps the coroutine cancellable and skips the rollback, while `finally`
            // still clears `confirming`.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo guardar la factura", LogSafe.of(e))
            setError(error, "No se pudo guardar la factura.")
            // The receipt goes with its items, and the lines already saved as movements leave the
            // list, so the retry writes each line once.
            created?.id?.let { id -> runCatching { receiptRepository.deleteReceipt(id) } }
            // With four lines where the third save throws, `savedLines` is 2, so the last two
            // lines remain. `runCatching` above stops a failed delete from replacing the original
            // error.
            setItemStates(itemStates, readItemStates(itemStates).drop(savedLines))
        } finally {
            setConfirming(confirming, false)
        }
    }
}

internal fun setReceiptDate(state: MutableState<LocalDate?>, value: LocalDate?) { state.value = value }

private fun setError(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setPreviewBitmap(state: MutableState<Bitmap?>, value: Bitmap?) { state.value = value }

internal fun setCompressedBytes(state: MutableState<ByteArray?>, value: ByteArray?) { state.value = value }

internal fun setItemStates(state: MutableState<List<EditableItem>>, value: List<EditableItem>) { state.value = value }

private fun setCategories(state: MutableState<List<Category>>, value: List<Category>) { state.value = value }

private fun setAccounts(state: MutableState<List<Account>>, value: List<Account>) { state.value = value }

internal fun setAccountId(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setMerchant(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setDownloadCount(state: MutableState<Int?>, value: Int?) { state.value = value }

internal fun setLastExpense(state: MutableState<Expense?>, value: Expense?) { state.value = value }

private fun readShowDatePicker(state: MutableState<Boolean>) = state.value

internal fun setShowDatePicker(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setSelectedDate(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }

private fun readCompressedBytes(state: MutableState<ByteArray?>) = state.value

private fun setConfirming(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Each call returns the current value, so `confirm` rereads the item list after its suspending
 * writes and sees any edits made in between.
 */
private fun readItemStates(state: MutableState<List<EditableItem>>) = state.value

private fun readSelectedDate(state: MutableState<LocalDate>) = state.value

private fun readAccountId(state: MutableState<String?>) = state.value

private fun readMerchant(state: MutableState<String?>) = state.value

private fun readIsExpense(state: MutableState<Boolean>) = state.value

private fun setIsExpense(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Reduce la foto para que su lado mayor no pase de [max] píxeles; si ya cabe, la deja igual. */
internal fun Bitmap.downscaleTo(max: Int): Bitmap {
    // The larger side decides the scale, so a 4000×3000 image with `max` 2000 gets a scale of 0.5
    // and becomes 2000×1500.
    val mayor = maxOf(width, height)
    if (mayor <= max) return this
    val escala = max.toFloat() / mayor
    // `coerceAtLeast(1)` keeps a very thin image from getting a zero side, which
    // `createScaledBitmap` rejects. The `true` argument turns on filtering while scaling.
    return Bitmap.createScaledBitmap(this, (width * escala).toInt().coerceAtLeast(1), (height * escala).toInt().coerceAtLeast(1), true)
}

/** La foto como JPEG para subirla y leerla; sin imagen no hay nada que leer. */
internal fun compressBytes(original: Bitmap?): ByteArray {
    // A null bitmap becomes an `IOException` whose message can be shown to the user.
    val bitmap = original ?: throw java.io.IOException("No se pudo leer la imagen.")
    return java.io.ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }
}
