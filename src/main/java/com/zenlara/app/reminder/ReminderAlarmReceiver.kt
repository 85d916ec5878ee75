package com.zenlara.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zenlara.app.data.model.ReminderSettings
import com.zenlara.app.recurring.CobrosPorConfirmar
import java.time.LocalDate

/**
 * Handles every alarm firing: it optionally notifies, then always schedules the next firing.
 */
class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val userId = intent.getStringExtra(EXTRA_USER_ID) ?: return
        val hour = intent.getIntExtra(EXTRA_HOUR, -1)
        val minute = intent.getIntExtra(EXTRA_MINUTE, -1)
        // If the extra is missing, the interval defaults to one day.
        val intervalDays = intent.getIntExtra(EXTRA_INTERVAL_DAYS, 1)
        // Without a valid hour and minute there is nothing to reschedule, so the alarm chain stops
        // here.
        if (hour == -1 || minute == -1) return

        // Usa la última copia guardada de la configuración. Si aún no existe, cae a por defecto.
        val settings = ReminderSettingsCache.load(context, userId)
            ?: ReminderSettings(userId = userId)

        if (settings.enabled) {
            // El mensaje de la noche junta el texto base con los recurrentes de hoy sin cobrar.
            ReminderNotifier.show(
                context,
                CobrosPorConfirmar.textoDeLaNoche(
                    base = settings.message,
                    nombres = RecurrentesDelTelefono.deHoySinCobrar(context, userId, LocalDate.now()),
                ),
            )
        }

        // Siempre encola el SIGUIENTE disparo, aunque esta noche no se haya notificado:
        // la cadena del temporizador no se rompe por un toggle. next() devuelve una
        // hora futura, así que el flujo deshabilitado está acotado (una alarma cada intervalDays),
        // no es recursión sin fin.
        ReminderScheduler.scheduleExactAlarm(context, userId, hour, minute, intervalDays)
    }

    companion object {
        const val EXTRA_USER_ID = "userId"
        const val EXTRA_HOUR = "hour"
        const val EXTRA_MINUTE = "minute"
        const val EXTRA_INTERVAL_DAYS = "intervalDays"
    }
}
