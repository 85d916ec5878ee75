/*
 * Re-reads active notifications through the transaction listener service and writes a Spanish
 * outcome message into a state. rereadActiveBankNotifications runs the same check with throwaway
 * states and returns the message.
 */
package com.zenlara.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zenlara.app.notifications.TransactionNotificationListenerService

internal suspend fun recheckNotifications(
    context: Context,
    notificationRecheckResult: MutableState<String?>,
    notificationRechecking: MutableState<Boolean>,
) {
    // A rebind is tried only when the service is disconnected, and the connection is checked again
    // afterwards because the rebind may not succeed.
    if (!TransactionNotificationListenerService.isConnected()) {
        TransactionNotificationListenerService.rebindAndWait(context)
    }

    if (!TransactionNotificationListenerService.isConnected()) {
        notificationRecheckResult.value =
            "Tu teléfono no deja que Yuto se conecte para leer las notificaciones. " +
                "Activa el inicio automático con el botón de arriba."
        // The rechecking flag is cleared on both return paths so the trigger can run again.
        notificationRechecking.value = false
        return
    }

    val captured = TransactionNotificationListenerService.reprocessActiveNotifications()
    // Zero gives the nothing-new message; for example, 3 gives "Se capturaron 3 movimiento(s)."
    notificationRecheckResult.value =
        if (captured == 0) {
            "No se encontró ninguna notificación nueva para capturar."
        } else {
            "Se capturaron $captured movimiento(s)."
        }
    notificationRechecking.value = false
}

/** The Settings button's re-read: the same check, returning its message. */
suspend fun rereadActiveBankNotifications(context: Context): String {
    val result = mutableStateOf<String?>(null)
    recheckNotifications(context, result, mutableStateOf(true))
    // Both paths set the result before returning, so orEmpty only satisfies the nullable type.
    return result.value.orEmpty()
}
