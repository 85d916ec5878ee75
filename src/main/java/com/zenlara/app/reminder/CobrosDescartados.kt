package com.zenlara.app.reminder

import android.content.Context

/**
 * Cobros descartados en este celular: se guardan por su llave en las preferencias locales.
 */
object CobrosDescartados {
    private const val PREFS = "moneylog_cobros_descartados"

    /**
     * A null from the store is turned into an empty set, so callers never receive null.
     */
    fun todos(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet("llaves", emptySet())
            ?: emptySet()

    fun descartar(context: Context, llave: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet("llaves", todos(context) + llave)
            .apply()
    }
}
