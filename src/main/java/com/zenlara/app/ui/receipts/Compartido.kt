/*
 * Holds at most one received file awaiting processing, in Compose state, so readers recompose when
 * it changes.
 */
package com.zenlara.app.ui.receipts

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Archivo recibido desde "Compartir a MoneyLog" y aún no procesado. */
object Compartido {
    /**
     * esPdf picks PDF handling; otherwise the file is an image.
     */
    data class Archivo(val uri: Uri, val esPdf: Boolean)

    /** Escrito por [CompartirActivity]. */
    var pendiente by mutableStateOf<Archivo?>(null)
}
