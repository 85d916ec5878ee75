package com.zenlara.app.notifications

import android.content.Context
import com.zenlara.app.profile.UsernameGenerator

/**
 * Nombre con el que se arma el título del aviso. Se guarda en sus propias
 * SharedPreferences; si no hay ninguno, el título es solo "Hola".
 */
object SaludoDeAviso {

    private const val PREFS = "moneylog_saludo"
    private const val NOMBRE = "nombre"

    fun guardar(context: Context, username: String?) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // A null or blank name removes the key, so titulo falls back to "Hola".
        if (username.isNullOrBlank()) {
            editor.remove(NOMBRE)
        } else {
            editor.putString(NOMBRE, username)
        }
        editor.apply()
    }

    fun titulo(context: Context): String {
        val base = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(NOMBRE, null)
        return if (base.isNullOrBlank()) "Hola" else UsernameGenerator.forDisplay(base)
    }
}
