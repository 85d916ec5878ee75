package com.zenlara.app.push

import android.content.Context

/**
 * Registro en el teléfono de la salud de los avisos push: cuándo quedó registrado el token y
 * cuándo llegó el último aviso. Con eso se sabe si los avisos están llegando.
 */
object SaludDelPush {

    sealed class Estado {
        /** El último aviso llegó hace [horas] horas, dentro de lo esperado. */
        data class Llegando(val horas: Long) : Estado()

        /** Todavía no llegó ningún aviso y no ha pasado una noche desde el registro. */
        data object Esperando : Estado()

        /** Hace [horas] horas que no llega ninguno. */
        data class Callado(val horas: Long) : Estado()
    }

    private const val PREFS = "salud_del_push"
    private const val TOKEN_REGISTRADO = "token_registrado"
    private const val ULTIMO_AVISO = "ultimo_aviso"

    /** Llega uno cada noche: más de un día y algo sin ninguno ya es silencio. */
    private const val HORAS_SIN_AVISO = 26L

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun anotarTokenRegistrado(context: Context) {
        prefs(context).edit().putLong(TOKEN_REGISTRADO, System.currentTimeMillis()).apply()
    }

    /** Para quien recibe el push: anota que llegó uno ahora. */
    fun anotarLlegada(context: Context) {
        prefs(context).edit().putLong(ULTIMO_AVISO, System.currentTimeMillis()).apply()
    }

    fun estado(context: Context): Estado {
        val prefs = prefs(context)
        val ahora = System.currentTimeMillis()
        val ultimo = prefs.getLong(ULTIMO_AVISO, 0L)
        if (ultimo == 0L) {
            // Sin ninguno todavía: el silencio se cuenta desde que el token quedó registrado.
            val registrado = prefs.getLong(TOKEN_REGISTRADO, 0L)
            val horas = (ahora - registrado) / 3_600_000L
            return if (registrado == 0L || horas < HORAS_SIN_AVISO) Estado.Esperando else Estado.Callado(horas)
        }
        val horas = (ahora - ultimo) / 3_600_000L
        return if (horas < HORAS_SIN_AVISO) Estado.Llegando(horas) else Estado.Callado(horas)
    }
}
