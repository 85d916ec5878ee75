/*
 * Shows short Android toasts, including fixed Spanish messages confirming a save or a delete.
 */
package com.zenlara.app.ui.components

import android.content.Context
import android.widget.Toast

object MoneyLogToast {
    fun show(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun saved(context: Context) = show(context, "Guardado")
    fun deleted(context: Context) = show(context, "Eliminado")
}
