/*
 * A callback that records which chat group is open in the NotificationCenter; passing null marks
 * none open and launches cleanupOpenChatNotifications in the given scope.
 */
package com.zenlara.app

import com.zenlara.app.notifications.center.NotificationCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class OpenChatGroupListener(
    private val notificationCenter: NotificationCenter,
    private val notificationScope: CoroutineScope,
) : (String?) -> Unit {
    override fun invoke(groupId: String?) {
        notificationCenter.openChatGroupId = groupId
        if (groupId == null) {
            notificationScope.launch { cleanupOpenChatNotifications(notificationCenter) }
        }
    }
}
