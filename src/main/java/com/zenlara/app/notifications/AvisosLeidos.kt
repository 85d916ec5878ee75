package com.zenlara.app.notifications

import android.content.Context

/**
 * Huellas de los avisos ya mostrados, guardadas en SharedPreferences para no
 * mostrar el mismo aviso dos veces.
 */
object AvisosLeidos {

    private const val PREFS = "avisos_leidos"
    private const val CLAVE = "huellas"
    // Tope para que las preferencias no crezcan sin límite.
    private const val MAXIMO = 300

    /**
     * Fingerprints are stored newline-joined, so a fingerprint containing '\n' would be split into
     * several entries.
     */
    private fun lista(context: Context): List<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CLAVE, "")!!
            .split('\n')
            .filter { it.isNotEmpty() }

    @Synchronized
    fun yaLeido(context: Context, huella: String): Boolean =
        huella in lista(context)

    @Synchronized
    fun marcar(context: Context, huella: String) {
        val actual = lista(context)
        // Duplicates are skipped, so re-marking does not push older entries out.
        if (huella in actual) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(CLAVE, (actual + huella).takeLast(MAXIMO).joinToString("\n"))
            .apply()
    }
}
