package com.zenlara.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.AppNotification
import com.zenlara.app.data.repository.NotificationRepository
import com.zenlara.app.i18n.Strings
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.notifications.center.NotificationCenter
import com.zenlara.app.profile.UsernameGenerator
import com.zenlara.app.ui.components.Icono3D
import com.zenlara.app.ui.theme.MoneyLogDanger
import com.zenlara.app.ui.theme.moneyLogWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

@Composable
fun RowScope.MoneyLogTopBarActions(
    hasNoOcioCategories: MutableState<Boolean>,
    showStreakInfo: MutableState<Boolean>,
    ocioStreak: MutableState<Int?>,
    username: MutableState<String?>,
    notificationScope: CoroutineScope,
    showNotificationsPanel: MutableState<Boolean>,
    notificationCenter: NotificationCenter,
    userId: String,
    notificationHistory: MutableState<List<AppNotification>>,
    pendingChatGroupId: MutableState<String?>,
    tab: MutableState<MoneyLogTab>,
    activeRegisterSubTab: MutableState<RegisterSubTab?>
) {
    // Dimmed flame shown when there are no leisure categories to build a streak on
    if (hasNoOcioCategories.value) {
        // Tapping the dimmed flame toggles the same showStreakInfo flag as the streak row, so the
        // two dialogs share one open state.
        Icono3D("\uD83D\uDD25", 22.dp, Modifier.alpha(0.45f).padding(end = 8.dp).clickable { showStreakInfo.value = !showStreakInfo.value })
        if (showStreakInfo.value) {
            AlertDialog(
                onDismissRequest = { showStreakInfo.value = false },
                confirmButton = { TextButton(onClick = { showStreakInfo.value = false }) { Text(Strings.WAR_OK) } },
                title = { Text(Strings.WAR_END_STREAK_TITLE) },
                text = { Text(Strings.WAR_END_INFO) }
            )
        }
    }
    // Copy the value into a local so the null check smart-casts and the dialog text uses the same
    // streak that was tested.
    val streak = ocioStreak.value
    if (streak != null) {
        Row(modifier = Modifier.padding(end = 8.dp).clickable { showStreakInfo.value = !showStreakInfo.value }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icono3D("\uD83D\uDD25", 22.dp)
            Text(text = streak.toString(), modifier = Modifier.padding(start = 2.dp), color = moneyLogWhite)
        }
        if (showStreakInfo.value) {
            // This dialog shows the current streak count, while the dimmed-flame dialog shows
            // fixed text.
            AlertDialog(onDismissRequest = { showStreakInfo.value = false }, confirmButton = { TextButton(onClick = { showStreakInfo.value = false }) { Text(Strings.WAR_OK) } }, title = { Text(Strings.OCIO_STREAK_TITLE) }, text = { Text(Strings.ocioStreakInfo(streak)) })
        }
    }
    val name = username.value
    if (name != null) {
        Text(text = UsernameGenerator.forDisplay(name), modifier = Modifier.padding(end = 4.dp), color = moneyLogWhite)
    }
    IconButton(
        onClick = {
            showNotificationsPanel.value = true
            notificationScope.launch {
                // Capture the total before markAllAsRead, which presumably resets the counters;
                // reading it afterwards would skip the remote and local read-marking below.
                val total = notificationCenter.total
                notificationCenter.markAllAsRead()
                if (total > 0) {
                    // The remote call runs only for a known user, and runCatching keeps a failed
                    // request from stopping the local history update on the next line.
                    if (userId.isNotEmpty()) runCatching { NotificationRepository().markAllRead(userId, Clock.System.now().toString()) }
                    // Every history entry gets the same read time, taken from the moment the panel
                    // opened, even entries already read.
                    notificationHistory.value = notificationHistory.value.map { it.copy(readAt = Clock.System.now().toString()) }
                }
            }
        }
    ) {
        NotificationsIcon(notificationCenter)
    }
    DropdownMenu(expanded = showNotificationsPanel.value, onDismissRequest = { showNotificationsPanel.value = false }) {
        val strings = localStrings.current
        // The empty row appears only when there are no pending counts and no history; either one
        // alone is enough to hide it.
        if (notificationCenter.total == 0L && notificationHistory.value.isEmpty()) {
            DropdownMenuItem(text = { Text(strings.NOTIFS_EMPTY) }, onClick = { showNotificationsPanel.value = false })
        }
        if (notificationCenter.chatUnread > 0) {
            DropdownMenuItem(text = {
                val unread = notificationCenter.chatUnread
                Text(if (unread == 1L) strings.NOTIFS_CHAT_ONE else strings.notifsChatMany(unread))
            }, onClick = {
                showNotificationsPanel.value = false
                tab.value = MoneyLogTab.GROUP
                pendingChatGroupId.value = notificationCenter.latestChatGroupId
            }, leadingIcon = { Icon(Icons.Default.Chat, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp)) })
        }
        if (notificationCenter.unclassified > 0) {
            DropdownMenuItem(text = {
                val unclassified = notificationCenter.unclassified
                Text(if (unclassified == 1L) strings.NOTIFS_UNCLASSIFIED_ONE else strings.notifsUnclassifiedMany(unclassified))
            }, onClick = {
                showNotificationsPanel.value = false
                activeRegisterSubTab.value = RegisterSubTab.CLASSIFY
            }, leadingIcon = { Icon(Icons.Default.GridView, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp)) })
        }
        if (notificationHistory.value.isNotEmpty()) {
            // The divider separates the counter rows from the history only when at least one
            // counter row is shown above it.
            if (notificationCenter.total > 0) HorizontalDivider()
            for (notif in notificationHistory.value) {
                DropdownMenuItem(text = {
                    Column {
                        Text(notif.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // An empty body adds no second line, so the entry shows the title alone.
                        if (notif.body.isNotEmpty()) {
                            Text(notif.body, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }, onClick = { showNotificationsPanel.value = false }, leadingIcon = {
                    Icon(if (notif.type == "warning") Icons.Default.Warning else Icons.Default.Notifications, contentDescription = null, tint = if (notif.type == "warning") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
                })
            }
            HorizontalDivider()
            DropdownMenuItem(text = {
                Text(Strings.NOTIFS_CLEAR, color = MoneyLogDanger, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth())
            }, onClick = {
                notificationScope.launch {
                    // A failed clear is swallowed, and the local history is emptied anyway, so the
                    // panel shows no entries even if the server still has them.
                    runCatching { NotificationRepository().borrarTodos(userId) }
                    notificationHistory.value = emptyList()
                    // The panel closes only after the clear attempt finishes, because this runs
                    // inside the launched coroutine rather than in the click handler.
                    showNotificationsPanel.value = false
                }
            })
        }
    }
}

/** The bell of the top bar, with the number of unread items as a badge. */
@Composable
private fun NotificationsIcon(notificationCenter: NotificationCenter) {
    BadgedBox(badge = { if (notificationCenter.total > 0) Badge { Text(notificationCenter.total.toString()) } }) {
        Icon(Icons.Default.Notifications, contentDescription = "Notificaciones", tint = moneyLogWhite)
    }
}
