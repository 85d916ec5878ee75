package com.zenlara.app.data.repository

import com.zenlara.app.data.model.Expense

/**
 * Caché compartido del historial de transacciones: guarda la última
 * descarga por usuario y la comparte entre todos los consumidores.
 *
 * Frescura acotada a [VIGENCIA_MS]: NO es suscripción a cambios. La
 * señal de cambio es la versión: cada operación que altera el historial
 * la incrementa vía [invalidar], y una lectura en vuelo que vio la base
 * anterior no puede re-poblar la caché.
 */
object HistorialCompartido {
    /** Ventana de frescura de una descarga guardada. */
    const val VIGENCIA_MS = 60_000L

    /**
     * The user is kept with the rows so a cache filled for one user is never returned to another;
     * null is matched as its own user.
     */
    private class Guardado(val usuario: String?, val filas: List<Expense>, val en: Long)

    private var guardado: Guardado? = null
    private var version = 0L

    /** Marca la base como alterada: la caché previa deja de servirse. */
    @Synchronized
    fun invalidar() {
        // Bumping the version also voids reads still in flight, since their captured version no
        // longer matches in guardar.
        version++
        guardado = null
    }

    /** Versión actual de la base conocida; capturarla ANTES de iniciar un SELECT. */
    @Synchronized
    fun version(): Long = version

    /** Filas cacheadas vigentes del user, o null si no hay (o se alteró la base). */
    @Synchronized
    fun leer(usuario: String?, ahora: Long): List<Expense>? = guardado
        ?.takeIf { it.usuario == usuario && ahora - it.en in 0 until VIGENCIA_MS }
        ?.filas

    /** Guarda una lectura completada con la [versionAlPedir] capturada antes de
     * la descarga. Se descarta si durante el SELECT hubo invalidaciones: esas
     * filas ya vienen viejas y el próximo consumidor debe re-pedir. */
    @Synchronized
    fun guardar(usuario: String?, filas: List<Expense>, ahora: Long, versionAlPedir: Long) {
        // A version mismatch means an invalidation happened after the caller captured it, so these
        // rows may predate the change and are dropped rather than cached.
        if (version == versionAlPedir) guardado = Guardado(usuario, filas, ahora)
    }
}
