package com.zenlara.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zenlara.app.R
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.notifications.SaludoDeAviso
import com.zenlara.app.reminder.RecurrentesDelTelefono
import io.github.jan.supabase.gotrue.auth
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CobroDeRecurrenteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the id extra is missing, 0 is used for both the cancel and the final notify.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Any other action, including ACCION_TODAVIA_NO, just dismisses the notification without
        // saving anything.
        if (intent.action != ACCION_SE_COBRO) {
            notificationManager.cancel(notificationId)
            return
        }

        val recurrenteId = intent.getStringExtra(EXTRA_RECURRENTE_ID) ?: return
        val nombre = intent.getStringExtra(EXTRA_NOMBRE) ?: return
        val monto = intent.getDoubleExtra(EXTRA_MONTO, 0.0)
        // Written as a negation so that NaN and a missing amount (0.0) are rejected too.
        if (!(monto > 0)) return

        // goAsync mantiene vivo el receptor mientras se guarda el cobro.
        val pendingResult = goAsync()
        // This scope is not tied to any lifecycle; only the pendingResult keeps the process alive
        // until finish.
        CoroutineScope(Dispatchers.IO).launch {
            val respuesta = try {
                // Espera a que la sesión se restaure antes de leer el usuario.
                SupabaseClientProvider.client.auth.awaitInitialization()
                // error() throws and falls into the catch, so a missing session shows the failure
                // text instead of saving.
                val userId = SupabaseClientProvider.client.auth.currentUserOrNull()?.id
                    ?: error("sin sesion")
                // A false return still means it was stored locally; the message tells the user it
                // will upload when the connection returns.
                val repository = ExpenseRepository(DatabaseProvider.get(context))
                val guardado = repository.saveCobroDeRecurrente(
                    userId = userId,
                    recurrenteId = recurrenteId,
                    nombre = nombre,
                    monto = monto,
                    fecha = LocalDate.now(),
                    // Cuenta y categoría en blanco cuentan como no elegidas.
                    accountId = intent.getStringExtra(EXTRA_CUENTA_ID)?.takeIf { it.isNotBlank() },
                    categoryId = intent.getStringExtra(EXTRA_CATEGORIA_ID)?.takeIf { it.isNotBlank() },
                    partido = false,
                )
                // Runs only after the save call has returned; if either step throws, the failure
                // message is shown.
                RecurrentesDelTelefono.marcarCobrado(context, userId, recurrenteId, LocalDate.now())
                val monedaMonto = MoneyFormat.full(monto)
                if (guardado) "Anoté $nombre, $$monedaMonto."
                else "Anoté $nombre, $$monedaMonto. Sube cuando vuelva la señal."
            } catch (e: Exception) {
                // LogSafe.of wraps the exception before it reaches the log.
                Log.e("MoneyLog", "No se pudo anotar el cobro desde el aviso", LogSafe.of(e))
                "No pude anotar $nombre. Confírmalo en Inicio."
            }

            notificationManager.createNotificationChannel(
                NotificationChannel(CANAL, "Cobros recurrentes", NotificationManager.IMPORTANCE_DEFAULT)
            )
            // Reuses the same id so the reply replaces the original notification with its action
            // buttons.
            notificationManager.notify(
                notificationId,
                NotificationCompat.Builder(context, CANAL)
                    .setContentTitle(SaludoDeAviso.titulo(context))
                    .setContentText(respuesta)
                    .setSmallIcon(R.drawable.ic_notification_robot_mono)
                    .setColor(0xFF9870F0.toInt())
                    .setAutoCancel(true)
                    .build()
            )
            // Must run on every path; it sits outside the try so the receiver is always released
            // after notifying.
            pendingResult.finish()
        }
    }

    companion object {
        const val ACCION_SE_COBRO = "com.zenlara.app.SE_COBRO"
        const val ACCION_TODAVIA_NO = "com.zenlara.app.TODAVIA_NO"
        const val EXTRA_RECURRENTE_ID = "recurrenteId"
        const val EXTRA_NOMBRE = "nombre"
        const val EXTRA_MONTO = "monto"
        const val EXTRA_NOTIFICATION_ID = "notificationId"
        const val EXTRA_CUENTA_ID = "cuentaId"
        const val EXTRA_CATEGORIA_ID = "categoriaId"
        const val CANAL = "recurring_expense_reminder"
    }
}
