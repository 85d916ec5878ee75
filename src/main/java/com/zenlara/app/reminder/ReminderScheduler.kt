/*
 * Keeps a one-alarm chain for the reminder and a periodic sync job. schedule() reads the settings,
 * clears the old WorkManager job and the pending alarm, refreshes the cache, and then arms the
 * first alarm. After that, the receiver re-arms each next alarm through scheduleExactAlarm. Every
 * alarm uses the same receiver and REQUEST_CODE, so at most one is pending.
 */
package com.zenlara.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zenlara.app.data.repository.ReminderSettingsRepository
import com.zenlara.app.sync.SyncWorker
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

object ReminderScheduler {
    private const val LEGACY_PERIODIC_WORK_NAME = "manual_entry_reminder"
    private const val REQUEST_CODE = 2001

    /**
     * Reprograma el recordatorio con los ajustes del repositorio y persiste copia en caché.
     */
    suspend fun schedule(context: Context, userId: String) {
        // If this fetch throws, nothing below runs, so the previous alarm and cache stay as they
        // were.
        val settings = ReminderSettingsRepository().get(userId)
        cancelLegacyPeriodicWork(context)
        // This runs before the enabled check, so turning the reminder off also removes the alarm
        // that was already queued.
        cancelExactAlarm(context)  // limpia el pending del intervalo anterior

        // El caché se actualiza siempre, también si el aviso quedó apagado.
        ReminderSettingsCache.save(context, settings)
        if (!settings.enabled) return

        // For example, "21:05" gives hour 21 and minute 5. Text that does not split into numbers
        // throws here, after the cache was already saved.
        val (hour, minute) = settings.timeOfDay.split(":").map { it.toInt() }
        scheduleExactAlarm(context, userId, hour, minute, settings.intervalDays)
    }

    private fun cancelLegacyPeriodicWork(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(LEGACY_PERIODIC_WORK_NAME)
    }

    /**
     * Programa el próximo disparo del recordatorio a las [hour]:[minute] (hora local);
     * si hoy ya pasó, dentro de [intervalDays] días.
     */
    fun scheduleExactAlarm(context: Context, userId: String, hour: Int, minute: Int, intervalDays: Int) {
        val now = ZonedDateTime.now()
        // Example: at 22:00 with hour 21 and intervalDays 2, today's 21:00 has passed, so the next
        // alarm is two days later at 21:00.
        val next = ReminderTargetTime.next(now, hour, minute, intervalDays)

        // The extras carry everything the receiver needs, so it can re-arm the alarm without going
        // back to the repository.
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            putExtra(ReminderAlarmReceiver.EXTRA_USER_ID, userId)
            putExtra(ReminderAlarmReceiver.EXTRA_HOUR, hour)
            putExtra(ReminderAlarmReceiver.EXTRA_MINUTE, minute)
            putExtra(ReminderAlarmReceiver.EXTRA_INTERVAL_DAYS, intervalDays)
        }
        // Since the request code is the same, FLAG_UPDATE_CURRENT replaces the extras of any
        // pending alarm instead of adding a second one.
        val pending = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // On Android 12+ without the exact-alarm grant, set() lets the system deliver the alarm
        // late. The chain still continues, because the receiver re-arms it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // Fallback impreciso hasta que el usuario conceda el permiso exacto.
            alarmManager.set(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(), pending)
        } else {
            // This alarm fires at the exact time, even when the device is in Doze.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                next.toInstant().toEpochMilli(),
                pending,
            )
        }
    }

    private fun cancelExactAlarm(context: Context) {
        // The intent has no extras, but it still matches the scheduled one, because PendingIntent
        // matching ignores extras.
        val pending = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, ReminderAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        context.getSystemService(AlarmManager::class.java).cancel(pending)
    }

    /** ¿Puede la app programar alarmas exactas ahora mismo? (Android 12+). */
    fun canScheduleExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /** Abre los ajustes del sistema para conceder "Alarmas y recordatorios". */
    fun requestExactAlarmPermission(context: Context) {
        // Before Android 12, exact alarms need no user grant, so there is no settings screen to
        // open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            data = Uri.parse("package:${context.packageName}")
            // NEW_TASK is required when the context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun scheduleSync(context: Context, userId: String) {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(androidx.work.Data.Builder().putString("userId", userId).build())
            .build()

        // The unique name plus UPDATE means a repeat call, even with another userId, updates the
        // existing job instead of queuing a second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "expense_sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }
}
