/*
 * Posts the evening reminder as a single notification. It uses a fixed channel and a fixed
 * notification ID, so each new reminder replaces the one before it instead of stacking. Tapping
 * the notification opens the main activity and dismisses it.
 */
package com.zenlara.app.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.zenlara.app.MainActivity
import com.zenlara.app.R
import com.zenlara.app.notifications.SaludoDeAviso

object ReminderNotifier {
    private const val CHANNEL_ID = "manual_entry_reminder"
    private const val NOTIFICATION_ID = 1001

    fun show(context: Context, message: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Recordatorio de gastos",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        // Re-creating the channel on every call does no harm, because an existing channel keeps
        // the importance the user gave it.
        manager.createNotificationChannel(channel)

        // The request code and FLAG_UPDATE_CURRENT make every call reuse and refresh the same
        // PendingIntent, so only one is ever created.
        val openIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // BigTextStyle: la cara expandida muestra el mensaje completo.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(SaludoDeAviso.titulo(context))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(R.drawable.ic_notification_robot_mono)
            .setColor(0xFF9870F0.toInt())
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .build()

        // Because the ID is always NOTIFICATION_ID, a new reminder replaces any previous one that
        // is still shown.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
