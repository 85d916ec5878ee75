package com.zenlara.app.joint

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Genera Bitmaps de códigos QR a partir de texto. */
object QrCodeGenerator {
    /** Renderiza [content] como un QR cuadrado de [sizePx]×[sizePx]. */
    fun generate(content: String, sizePx: Int = 512): Bitmap {
        // bits[x, y] is read as column x, row y, matching setPixel below.
        val bits = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx)
        // RGB_565 carries no alpha, which is enough for pure black and white.
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
        for (x in 0 until sizePx) {
            for (y in 0 until sizePx) {
                bitmap.setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }
}
