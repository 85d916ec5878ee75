/*
 * Remembers on this phone when its push token was last registered with the server.
 */
package com.zenlara.app.push

import android.content.Context

object SaludDelPush {
    private const val PREFS = "moneylog_push"

    /** Records that the device token was just stored on the server. */
    fun anotarTokenRegistrado(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("token_registrado", System.currentTimeMillis()).apply()
    }
}
