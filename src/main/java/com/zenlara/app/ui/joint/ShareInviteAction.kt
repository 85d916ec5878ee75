/*
 * Builds a plain-text message holding an app download link and the group invite uri. It then opens
 * the system chooser with an ACTION_SEND intent so the user picks where to send it.
 */
package com.zenlara.app.ui.joint

import android.content.Context
import android.content.Intent

/**
 * Comparte el link de invitación por el share sheet nativo.
 */
internal class ShareInviteAction(
    private val uri: String,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // The query value is the current time in milliseconds, so the link text differs on every
        // share.
        val apk = "https://downloads.example/storage/v1/object/public/public-downloads/MoneyLog.apk?t=${System.currentTimeMillis()}"
        val body = "Te invito a mi grupo en Hey Yuto.\n\n" +
            "¿Todavía no tienes la app? Descárgala primero aquí: $apk\n" +
            "(Android va a advertir que es de un origen desconocido, " +
            "dale \"Instalar de todos modos\" o \"Permitir\", es normal " +
            "porque la app no está en Play Store)\n\n" +
            "Ya con la app instalada, abre este enlace para unirte al grupo: " +
            uri
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // createChooser with a null title shows the system picker every time instead of a
        // remembered default app.
        context.startActivity(Intent.createChooser(send, null))
    }
}
