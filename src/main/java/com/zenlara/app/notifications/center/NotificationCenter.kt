package com.zenlara.app.notifications.center

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenlara.app.data.repository.NotificationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pure derivations for the notification center, kept pure so tests can call
 * them directly.
 */

/** The total unread count, summed over the per-group counts. */
fun sumUnreadAcrossGroups(unreadPerGroup: List<Long>): Long = unreadPerGroup.sum()

/**
 * Which family group has the most unread. Null when nothing is unread.
 */
fun topUnreadGroup(unreadPerGroup: List<Pair<String, Long>>): String? =
    unreadPerGroup.filter { it.second > 0 }.maxByOrNull { it.second }?.first

/**
 * What the bell in the top bar counts for one user: the unread app notifications, unread group
 * chat messages and expenses still waiting for a category. The counts are Compose state, so the
 * badge and the panel follow them.
 */
class NotificationCenter(private val userId: String) {
    var chatUnread by mutableLongStateOf(0L)
    var unclassified by mutableLongStateOf(0L)
    var latestChatGroupId by mutableStateOf<String?>(null)
    /** The group whose chat is on screen right now, or null. */
    var openChatGroupId by mutableStateOf<String?>(null)
    private var unreadNotifications by mutableLongStateOf(0L)
    private var job: Job? = null

    val total: Long get() = chatUnread + unclassified + unreadNotifications

    /** Reads the unread app notifications of the user in the given scope. */
    fun start(scope: CoroutineScope) {
        job?.cancel()
        job = scope.launch {
            runCatching { unreadNotifications = NotificationRepository().unreadCount(userId) }
        }
    }

    fun stop(scope: CoroutineScope) {
        job?.cancel()
        job = null
    }

    suspend fun markAllAsRead() {
        unreadNotifications = 0
        chatUnread = 0
        unclassified = 0
    }

    suspend fun markGroupChatRead(groupId: String) {
        if (latestChatGroupId == groupId) {
            chatUnread = 0
            latestChatGroupId = null
        }
    }
}
