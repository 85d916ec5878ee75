package com.zenlara.app.logging

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zenlara.app.data.SupabaseClientProvider
import io.github.jan.supabase.postgrest.postgrest
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Registra errores en la tabla moneylog_error_logs. Si no se pueden enviar (sin conexión), quedan
 * guardados en el teléfono y [flushPending] los reenvía en el próximo arranque.
 */
object RemoteErrorLogger {
    private const val TABLE = "moneylog_error_logs"
    private const val KEY = "pendientes"
    private val lista = ListSerializer(ErrorLogRow.serializer())

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("remote_error_log", Context.MODE_PRIVATE)
    }

    /** [origen]: dónde pasó; [mensaje]: qué pasó (sin tokens). */
    suspend fun log(origen: String, mensaje: String, userId: String?) {
        val fila = ErrorLogRow(userId = userId, message = LogSafe.redact(mensaje), context = origen)
        try {
            SupabaseClientProvider.client.postgrest.from(TABLE).insert(listOf(fila))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MoneyLog", "Error log sin enviar; queda pendiente", LogSafe.of(e))
            synchronized(this) { guardar(pendientes() + fila) }
        }
    }

    /** Reenvía los errores pendientes; si falla, siguen pendientes. */
    suspend fun flushPending() {
        val pendientes = pendientes()
        if (pendientes.isEmpty()) return
        SupabaseClientProvider.client.postgrest.from(TABLE).insert(pendientes)
        synchronized(this) { guardar(this.pendientes().drop(pendientes.size)) }
    }

    @Synchronized
    private fun pendientes(): List<ErrorLogRow> =
        prefs?.getString(KEY, null)?.let { Json.decodeFromString(lista, it) }.orEmpty()

    @Synchronized
    private fun guardar(filas: List<ErrorLogRow>) {
        prefs?.edit()?.putString(KEY, Json.encodeToString(lista, filas))?.apply()
    }
}
