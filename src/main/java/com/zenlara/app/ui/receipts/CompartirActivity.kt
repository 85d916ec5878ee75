/*
 * Takes a single file sent with ACTION_SEND, copies its bytes into a receipts folder under the
 * cache, and publishes the copy through Compartido.pendiente. Whatever happens, it then opens
 * MainActivity and finishes.
 */
package com.zenlara.app.ui.receipts

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.content.IntentCompat
import com.zenlara.app.MainActivity
import com.zenlara.app.logging.LogSafe
import java.io.File

/**
 * Punto de entrada para "Compartir a MoneyLog": copia el archivo recibido al caché
 * de la app y deja el archivo en espera para que se procese.
 */
class CompartirActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            if (intent.action == Intent.ACTION_SEND && uri != null) {
                // Any other MIME type, including a missing one, is treated as an image and gets
                // the .img suffix.
                val esPdf = intent.type == "application/pdf"
                // mkdirs creates the folder on first use, and the millisecond suffix gives each
                // share its own name.
                val archivo = File(cacheDir, "receipts").apply { mkdirs() }
                    .resolve("compartido_${System.currentTimeMillis()}${if (esPdf) ".pdf" else ".img"}")
                // A null stream skips the copy, but the file is still published afterwards.
                contentResolver.openInputStream(uri)?.use { entrada ->
                    archivo.outputStream().use { salida -> entrada.copyTo(salida) }
                }
                // Publishing comes after the copy, so readers get a file Uri to the local copy
                // rather than the sender's Uri.
                Compartido.pendiente = Compartido.Archivo(Uri.fromFile(archivo), esPdf)
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, and pendiente keeps its earlier value.
            Log.e("MoneyLog", "No se pudo recibir lo compartido", LogSafe.of(e))
        }
        // MainActivity launches even when nothing was received.
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }
}
