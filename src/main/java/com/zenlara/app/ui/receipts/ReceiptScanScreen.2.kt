/*
 * Reads and writes the receipt scan screen's Compose state through small private helpers, each of
 * which only gets or sets a MutableState's value. Two Context extensions turn a content Uri into a
 * Bitmap: image Uris are decoded with BitmapFactory, and PDF Uris have their first page rendered.
 * Both throw IOException with Spanish messages when the source cannot be opened or read, so
 * callers must handle that exception.
 */
package com.zenlara.app.ui.receipts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import java.io.IOException
import java.time.LocalDate

private fun readCategories(state: MutableState<List<Category>>) = state.value

private fun readAccounts(state: MutableState<List<Account>>) = state.value

private fun readNote(state: MutableState<String>) = state.value

private fun readEnabled(state: MutableState<Boolean>) = state.value

/**
 * Assigning value notifies Compose, which recomposes whatever reads this state.
 */
private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>) = state.value

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPreview(state: MutableState<Bitmap?>) = state.value

private fun readImageBytes(state: MutableState<ByteArray?>) = state.value

private fun readLabel(state: MutableState<String>) = state.value

private fun readDate(state: MutableState<LocalDate>) = state.value

private fun readPickedDate(state: MutableState<LocalDate?>) = state.value

private fun readLoading(state: MutableState<Boolean>) = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readChecked(state: MutableState<Boolean>) = state.value

private fun writeChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readItems(state: MutableState<List<EditableItem>>) = state.value

private fun readCount(state: MutableState<Int?>) = state.value

private fun readSubmitted(state: MutableState<Boolean>) = state.value

private fun writeSubmitted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelected(state: MutableState<Boolean>) = state.value

private fun writeSelected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readExpense(state: MutableState<Expense?>) = state.value

private fun readAmount(state: MutableState<String>) = state.value

/**
 * The `use` block closes the stream even if decoding throws. decodeStream returns null for data it
 * cannot decode, and that null becomes the second IOException.
 */
private fun Context.decodeImageBitmap(uri: Uri): Bitmap {
    val stream = contentResolver.openInputStream(uri)
        ?: throw IOException("No se pudo abrir la imagen.")
    return stream.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("No se pudo leer la imagen.")
}

/**
 * Renders the first page only, and closes the descriptor, renderer and page in reverse order
 * through nested `use` blocks.
 */
private fun Context.decodePdfFirstPageBitmap(uri: Uri): Bitmap {
    contentResolver.openFileDescriptor(uri, "r")?.use { parcelFileDescriptor ->
        PdfRenderer(parcelFileDescriptor).use { renderer ->
            if (renderer.pageCount == 0) throw IOException("El PDF no tiene páginas.")
            renderer.openPage(0).use { page ->
                // Render at twice the page size on a white background.
                val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                // A new bitmap starts transparent, so without this fill, page areas with no drawn
                // content would stay see-through.
                bitmap.eraseColor(Color.WHITE)
                // Passing a null clip and a null transform scales the whole page to fill the
                // bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                return bitmap
            }
        }
    }
    // This point is reached only when openFileDescriptor returns null, because every successful
    // path returns or throws inside the blocks above.
    throw IOException("No se pudo abrir el PDF.")
}
