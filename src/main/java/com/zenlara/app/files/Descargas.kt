/*
 * Saves a file into the public Downloads collection through MediaStore: it inserts a hidden row,
 * hands the caller's writer the output stream, and then clears IS_PENDING so the file becomes
 * visible. If writing fails, the row is deleted, so the caller gets either a complete file or
 * none. The writer lambda must finish its writing before it returns.
 */
package com.zenlara.app.files

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.OutputStream

/**
 * Guarda un archivo en la carpeta Descargas del teléfono mediante MediaStore
 * (Android 10 o superior).
 */
object Descargas {
    /**
     * MIME type for .xlsx workbooks, for use as the mime argument of guardar.
     */
    const val MIME_XLSX =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /**
     * @param nombre  nombre con el que aparecerá en Descargas.
     * @param escribir vuelca el contenido en el OutputStream dado.
     * @return true si se guardó, false si no se pudo crear el archivo.
     */
    fun guardar(
        context: Context,
        nombre: String,
        mime: String,
        escribir: (OutputStream) -> Unit,
    ): Boolean {
        // MediaStore.Downloads solo existe desde Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false

        val resolver = context.contentResolver
        val valores = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, nombre)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            // RELATIVE_PATH places the file directly in the top-level Downloads folder rather than
            // in an app subfolder.
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.Downloads.IS_PENDING, 1) // oculto hasta terminar de escribir
        }
        // insert returns null when the row cannot be created; nothing has been written yet, so the
        // method just returns false.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valores)
            ?: return false

        try {
            // use closes the stream after escribir returns, even if it throws. The elvis branch
            // runs only when openOutputStream gives null, and it removes the empty row.
            resolver.openOutputStream(uri)?.use(escribir)
                ?: run {
                    resolver.delete(uri, null, null)
                    return false
                }
        } catch (e: Exception) {
            resolver.delete(uri, null, null) // no dejar el archivo a medio escribir
            // The exception is rethrown, so write errors reach the caller instead of becoming a
            // false result.
            throw e
        }
        // Clearing first makes the update touch only IS_PENDING, not the name, type or path.
        valores.clear()
        valores.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, valores, null, null)
        return true
    }
}
