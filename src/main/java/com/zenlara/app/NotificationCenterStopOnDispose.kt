/*
 * Disposal hook for a Compose DisposableEffect: when the effect leaves composition or its keys
 * change, it stops the notification center for the stored scope.
 */
package com.zenlara.app

import androidx.compose.runtime.DisposableEffectResult
import com.zenlara.app.notifications.center.NotificationCenter
import kotlinx.coroutines.CoroutineScope

private class NotificationCenterStopOnDispose(
    private val notificationCenter: NotificationCenter,
    private val notificationScope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        notificationCenter.stop(notificationScope)
    }
}
