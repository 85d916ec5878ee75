package com.zenlara.app

import android.app.Application
import android.util.Log
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.logging.RemoteErrorLogger
import io.github.jan.supabase.gotrue.auth
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class MoneyLogApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The remote logger is initialised before the crash handler is installed, so a crash
        // during startup can already be logged.
        RemoteErrorLogger.init(this)
        installCrashReporter()
        // Reenviar los errores que hayan quedado pendientes.
        reenviarLoQuedoPendiente()
    }

    private fun reenviarLoQuedoPendiente() {
        // A SupervisorJob on IO keeps the flush off the main thread and isolated from other work.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                RemoteErrorLogger.flushPending()
            } catch (e: Exception) {
                // Si falla, se ignora y se vuelve a intentar en el próximo arranque.
            }
        }
    }

    private fun installCrashReporter() {
        // The previous handler is captured before replacing it, so non-Realtime crashes still
        // reach the platform's default behaviour.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Las caídas del socket de Realtime se registran con su propia etiqueta y no cierran la app.
            val esRealtime = throwable.esSocketDeRealtime()
            try {
                // This blocks the crashing thread on purpose; the two-second timeout bounds how
                // long the process waits before the crash proceeds.
                runBlocking {
                    withTimeoutOrNull(2_000L) {
                        val pantalla = (if (esRealtime) "realtime-socket:" else "uncaught:") + thread.name
                        RemoteErrorLogger.log(
                            origen = pantalla,
                            mensaje = throwable.stackTraceToString().take(2_000),
                            userId = SupabaseClientProvider.client.auth.currentUserOrNull()?.id,
                        )
                    }
                }
            } catch (t: Throwable) {
                // Registrar el crash es mejor esfuerzo: nunca debe tumbar el reporte del crash original.
            }
            // Realtime socket failures are only logged and not passed on, so the process keeps
            // running.
            if (esRealtime) {
                Log.w("MoneyLog", "Se cayo el socket de Realtime; la app sigue", throwable)
            } else {
                // Se delega en el manejador que había antes.
                previousHandler?.uncaughtException(thread, throwable)
            }
        }
    }

    /**
     * True si es el socket WebSocket de Realtime cayéndose.
     * Filtramos por la clase de OkHttp ([IOException] + paquete `okhttp3.internal.ws`), no por mensaje.
     */
    private fun Throwable.esSocketDeRealtime(): Boolean = generateSequence(this) { it.cause }
        .any { causa ->
            causa is IOException &&
                causa.stackTrace.any { it.className.startsWith("okhttp3.internal.ws.") }
        }
}
