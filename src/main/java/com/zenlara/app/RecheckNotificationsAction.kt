/*
 * Handler that starts a notification recheck in the given scope unless one is already running.
 */
package com.zenlara.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RecheckNotificationsAction(
    private val scope: CoroutineScope,
    private val notificationRechecking: MutableState<Boolean>,
    private val notificationRecheckResult: MutableState<String?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The flag is set synchronously before the launch, so a repeat tap returns here;
        // recheckNotifications clears the flag when it finishes.
        if (notificationRechecking.value) return
        notificationRechecking.value = true
        // Drops the previous message so stale text is not shown during the run.
        notificationRecheckResult.value = null
        scope.launch {
            recheckNotifications(
                context = context,
                notificationRecheckResult = notificationRecheckResult,
                notificationRechecking = notificationRechecking,
            )
        }
    }
}
