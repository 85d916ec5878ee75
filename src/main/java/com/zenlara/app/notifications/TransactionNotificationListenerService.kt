package com.zenlara.app.notifications

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.logging.RemoteErrorLogger
import com.zenlara.app.notifications.parser.ParsedTransaction
import com.zenlara.app.notifications.parser.ParserRegistry
import io.github.jan.supabase.gotrue.auth
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TransactionNotificationListenerService : NotificationListenerService() {

    private lateinit var repository: ExpenseRepository
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Created here so it is ready before any notification callback uses it.
        repository = ExpenseRepository(DatabaseProvider.get(applicationContext))
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
    }

    override fun onListenerDisconnected() {
        // Clear first so isConnected reports false while the rebind is pending; a failed rebind
        // request is ignored.
        instance = null
        try {
            requestRebind(applicationContext)
        } catch (_: Exception) {}
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        // Clear the reference only if it still points to this object, so a newer connected
        // instance is not dropped.
        if (instance === this) instance = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Each capture runs in its own coroutine; the SupervisorJob keeps one failing capture from
        // cancelling the others.
        scope.launch { tryCapture(sbn) }
    }

    /**
     * Intenta parsear + guardar UNA notificación. Idempotente:
     * - si el parser no la reconoce, no hace nada;
     * - si ya fue leída (misma key + monto), do nothing (skip) sin insertar;
     * - si falla el guardado (ej. sin sesión), NO marca como leída, así se reintenta.
     */
    private suspend fun tryCapture(sbn: StatusBarNotification): Boolean {
        val parser = ParserRegistry.forPackage(sbn.packageName) ?: return false
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // Text falls back to the big text, then the title; with none of them the notification is
        // ignored.
        val body = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ?: title ?: return false

        val parsed: ParsedTransaction = parser.parse(title, body) ?: return false
        // The key includes the amount, so a notification reposted under the same key with a
        // different amount is saved again, while an identical repost is skipped.
        val dedupKey = "${sbn.key}|${parsed.amount}"

        return captureMutex.withLock {
            // Ya leída anteriormente -> do nothing (no se vuelve a guardar).
            if (AvisosLeidos.yaLeido(applicationContext, dedupKey)) return true

            try {
                val session = SupabaseClientProvider.client.auth
                session.awaitInitialization()
                // With no signed-in user, return without marking, so the notice can be captured
                // after login.
                val userId = session.currentUserOrNull()?.id ?: return false
                repository.saveFromNotification(parsed, Instant.ofEpochMilli(sbn.postTime), body, userId)
                // Mark the notice as read only after the save succeeds; any earlier failure leaves
                // it unmarked so a later pass retries it.
                AvisosLeidos.marcar(applicationContext, dedupKey)
                true
            } catch (e: Exception) {
                RemoteErrorLogger.log("TransactionNotificationListenerService.tryCapture",
                    "${sbn.packageName}: ${e.message}", SupabaseClientProvider.client.auth.currentUserOrNull()?.id)
                false
            }
        }
    }

    companion object {
        @Volatile private var instance: TransactionNotificationListenerService? = null
        private val captureMutex = Mutex()

        fun isConnected(): Boolean = instance != null

        fun requestRebind(context: Context) {
            NotificationListenerService.requestRebind(
                ComponentName(context, TransactionNotificationListenerService::class.java)
            )
        }

        private const val REBIND_ATTEMPTS = 4
        private const val REBIND_WAIT_MS = 900L

        /**
         * Pide el rebind y espera a que el listener vuelva a conectarse (el sistema
         * es quien hace el bind, así que esto puede tardar unos segundos). Devuelve
         * true si quedó conectado.
         */
        suspend fun rebindAndWait(context: Context): Boolean {
            // Check before each request, so an already connected listener returns at once; the
            // worst case waits 4 × 900 ms = 3.6 s.
            repeat(REBIND_ATTEMPTS) {
                if (isConnected()) return true
                requestRebind(context)
                kotlinx.coroutines.delay(REBIND_WAIT_MS)
            }
            return isConnected()
        }

        /**
         * Vuelve a pasar por todas las notificaciones activas en pantalla y las
         * guarda (solo las que el parser reconoce). No duplica: cada aviso ya leído
         * se salta (por su llave) sin insertar otra vez.
         *
         * Devuelve 0 si el listener no está vivo o no se pudieron leer las
         * notificaciones activas.
         */
        suspend fun reprocessActiveNotifications(): Int {
            // Returns 0 when no listener instance is connected.
            val svc = instance ?: return 0
            val active = try {
                svc.activeNotifications
            } catch (_: Exception) {
                return 0
            }
            var captured = 0
            for (sbn in active) {
                // This also counts notices already read, because tryCapture returns true for them.
                if (svc.tryCapture(sbn)) captured++
            }
            return captured
        }
    }
}
