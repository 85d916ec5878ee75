package com.zenlara.app.ui.settings

import android.content.Context
import com.zenlara.app.files.Descargas
import java.io.File
import java.io.OutputStream

/** Guarda en Descargas; si no se puede, escribe en la caché y devuelve ese archivo. */
internal fun saveTemplateFile(context: Context, nombre: String, escribir: (OutputStream) -> Unit): File? {
    // A true result means the file landed in Downloads, so null tells the caller no sharing is
    // needed.
    if (Descargas.guardar(context, nombre, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", escribir)) return null
    val file = File(context.cacheDir, "exports/$nombre")
    file.parentFile?.mkdirs()
    // use closes the stream even if the writer throws, which leaves a partial file in the cache.
    file.outputStream().use { out -> escribir(out) }
    return file
}
