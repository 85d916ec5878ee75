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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.tour.TourState
import java.time.LocalDate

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
    // Counts as they were when the panel opened, so its rows stay after the counters reset.
    val panelTotal = remember { mutableStateOf(0L) }
    val panelChatUnread = remember { mutableStateOf(0L) }
    val panelUnclassified = remember { mutableStateOf(0L) }
    IconButton(
        onClick = {
            panelTotal.value = notificationCenter.total
            panelChatUnread.value = notificationCenter.chatUnread
            panelUnclassified.value = notificationCenter.unclassified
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
        if (panelTotal.value == 0L && notificationHistory.value.isEmpty()) {
            DropdownMenuItem(text = { Text(strings.NOTIFS_EMPTY) }, onClick = { showNotificationsPanel.value = false })
        }
        if (panelChatUnread.value > 0) {
            DropdownMenuItem(text = {
                val unread = panelChatUnread.value
                Text(if (unread == 1L) strings.NOTIFS_CHAT_ONE else strings.notifsChatMany(unread))
            }, onClick = {
                showNotificationsPanel.value = false
                tab.value = MoneyLogTab.GROUP
                pendingChatGroupId.value = notificationCenter.latestChatGroupId
            }, leadingIcon = { Icon(Icons.Default.Chat, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp)) })
        }
        if (panelUnclassified.value > 0) {
            DropdownMenuItem(text = {
                val unclassified = panelUnclassified.value
                Text(if (unclassified == 1L) strings.NOTIFS_UNCLASSIFIED_ONE else strings.notifsUnclassifiedMany(unclassified))
            }, onClick = {
                showNotificationsPanel.value = false
                activeRegisterSubTab.value = RegisterSubTab.CLASSIFY
            }, leadingIcon = { Icon(Icons.Default.GridView, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp)) })
        }
        if (notificationHistory.value.isNotEmpty()) {
            // The divider separates the counter rows from the history only when at least one
            // counter row is shown above it.
            if (panelTotal.value > 0) HorizontalDivider()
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

// State readers and writers for the recurring onboarding screen, plus a suspending helper
// that stores the recurring-onboarding seen flag and then runs a callback.
internal fun recurringOnboardingText1(state: MutableState<String>) = state.value

private fun recurringOnboardingText2(state: MutableState<String>) = state.value

private fun recurringOnboardingText3(state: MutableState<String>) = state.value

internal fun recurringOnboardingFlag1(state: MutableState<Boolean>) = state.value

/**
 * Assigning value notifies Compose, so composables reading this holder recompose.
 */
internal fun setRecurringOnboardingFlag1(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun recurringOnboardingList(state: MutableState<List<String>>) = state.value

private fun recurringOnboardingText4(state: MutableState<String>) = state.value

private fun recurringOnboardingFlag2(state: MutableState<Boolean>) = state.value

internal fun setRecurringOnboardingFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Failures while storing the flag are ignored; the callback runs either way.
internal suspend fun recurringOnboardingMarkSeen(userId: String, onDone: () -> Unit) {
  // A fresh repository is built on every call, and the flag is only ever set to true here, never
  // cleared.
  try { com.zenlara.app.data.repository.UserPreferencesRepository().setOnboardingRecurringSeen(userId, true) } catch (_: Exception) {}
  // onDone runs only after the store call returns or throws, so it never runs before the write is
  // attempted.
  onDone()
}

/**
 * Reading through state.value inside a composable subscribes that composable, so a later write
 * through the matching setter recomposes it.
 */
fun moneyLogHomeTab(state: MutableState<MoneyLogTab>): MoneyLogTab = state.value

fun moneyLogHomeFlagOne(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setters replace the held value outright; whether writing an equal value triggers recomposition
 * depends on the policy the MutableState was created with, not on this function.
 */
fun setMoneyLogHomeFlagOne(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }

fun moneyLogHomeSubTab(state: MutableState<RegisterSubTab>): RegisterSubTab = state.value
fun moneyLogHomeDate(state: MutableState<LocalDate>): LocalDate = state.value
/**
 * Null is stored and returned as is, so callers must treat null as a real state rather than a
 * missing read.
 */
fun moneyLogHomeText(state: MutableState<String?>): String? = state.value
/**
 * Holds at most one CobrosPorConfirmar.Pendiente at a time; writing a new one through
 * setMoneyLogHomePending replaces the previous one.
 */
fun moneyLogHomePending(state: MutableState<CobrosPorConfirmar.Pendiente?>): CobrosPorConfirmar.Pendiente? = state.value
fun moneyLogHomeTextTwo(state: MutableState<String?>): String? = state.value
fun moneyLogHomeFlagTwo(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagTwo(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
/**
 * Returns the list reference the state holds; observers only react when a new list is assigned, so
 * changes must go through setMoneyLogHomeNotifications with a fresh list.
 */
fun moneyLogHomeNotifications(state: MutableState<List<AppNotification>>): List<AppNotification> = state.value
fun moneyLogHomeFlagThree(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagThree(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
fun moneyLogHomeFlagFour(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagFour(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
fun moneyLogHomeFlagFive(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagFive(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
/**
 * Any Int is accepted, including negatives and zero, because the setter performs no range check.
 */
fun moneyLogHomeCount(state: MutableState<Int>): Int = state.value
fun setMoneyLogHomeCount(
    state: MutableState<Int>,
    value: Int,
) { state.value = value }
fun moneyLogHomeTextThree(state: MutableState<String?>): String? = state.value
private fun moneyLogHomeFlagSix(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagSix(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
/**
 * Null and 0 are distinct values here, so a reader can tell "no count" apart from a count of zero.
 */
fun moneyLogHomeOptionalCount(state: MutableState<Int?>): Int? = state.value
fun moneyLogHomeFlagSeven(state: MutableState<Boolean>): Boolean = state.value
private fun setMoneyLogHomeFlagSeven(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
fun moneyLogHomeFlagEight(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagEight(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
fun moneyLogHomeGroups(state: MutableState<List<JointGroup>>): List<JointGroup> = state.value
fun moneyLogHomeIndex(state: MutableState<Int>): Int = state.value
/**
 * No bounds check is made, so the caller must keep the index inside the range of whatever it
 * selects from.
 */
fun setMoneyLogHomeIndex(
    state: MutableState<Int>,
    value: Int,
) { state.value = value }

/**
 * Order matters: stopping the tour and switching tabs happen synchronously, so the screen updates
 * at once even if the save later fails or the scope is cancelled first.
 */
fun moneyLogHomeFinishTour(
    tourState: TourState,
    scope: CoroutineScope,
    tabState: MutableState<MoneyLogTab>,
    uid: String,
) {
    tourState.stop()
    // Uses the same setter as the rest of the file, so anything reading tabState recomposes onto
    // HOME.
    setMoneyLogHomeTab(tabState, MoneyLogTab.HOME)
    // The save runs asynchronously in the caller's scope; if that scope is cancelled before the
    // write completes, the flag may never be stored and the tour could show again.
    scope.launch {
        try {
            // A new UserPreferencesRepository is built on every call, and the flag is stored per
            // uid, so each user keeps a separate record.
            UserPreferencesRepository().setOnboardingTourSeen(uid, true)
        } catch (e: Exception) {
            // Failing to persist the "tour seen" flag is not fatal; ignore it.
        }
    }
}
private fun moneyLogHomeFlagNine(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagNine(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
private fun moneyLogHomeFlagTen(state: MutableState<Boolean>): Boolean = state.value
private fun setMoneyLogHomeFlagTen(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
private fun moneyLogHomeDateTwo(state: MutableState<LocalDate>): LocalDate = state.value
fun moneyLogHomeStrings(state: MutableState<Strings>): Strings = state.value
private fun moneyLogHomeFlagEleven(state: MutableState<Boolean>): Boolean = state.value
private fun setMoneyLogHomeFlagEleven(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
/**
 * These root setters take Boolean?, giving three states (true, false, null); passing null stores
 * null rather than false.
 */
private fun setRootFirstFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootFirstText(
    state: MutableState<String?>,
    value: String?,
) { state.value = value }
private fun setRootSecondText(
    state: MutableState<String?>,
    value: String?,
) { state.value = value }
private fun setRootSecondFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootThirdFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootFourthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootFifthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootSixthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootSeventhFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootEighthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootNinthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootTenthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
/**
 * Category, account, recurring and goal setters replace the whole value; a list is swapped as a
 * new reference and not merged with the old one.
 */
fun setCategoryNameFirst(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setCategoryListValue(
    state: MutableState<List<String>>,
    value: List<String>,
) { state.value = value }
fun setCategoryNameSecond(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setAccountNameFirst(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setAccountNameSecond(
    state: MutableState<String>,
    value: String,
) { state.value = value }
/**
 * Null clears the selection, which differs from selecting index 0.
 */
fun setAccountIndexFirst(
    state: MutableState<Int?>,
    value: Int?,
) { state.value = value }
fun setAccountIndexSecond(
    state: MutableState<Int?>,
    value: Int?,
) { state.value = value }
fun setAccountListValue(
    state: MutableState<List<String>>,
    value: List<String>,
) { state.value = value }
fun setAccountNameThird(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setRecurringNameFirst(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setRecurringNameSecond(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setRecurringNameThird(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setRecurringListValue(
    state: MutableState<List<String>>,
    value: List<String>,
) { state.value = value }
fun setRecurringNameFourth(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setGoalNameFirst(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setGoalNameSecond(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setGoalNameThird(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setGoalNameFourth(
    state: MutableState<String>,
    value: String,
) { state.value = value }
/**
 * moneyLogHomeFinishTour also writes through this setter, so the tab can change both from user
 * navigation and from ending the tour.
 */
fun setMoneyLogHomeTab(
    state: MutableState<MoneyLogTab>,
    value: MoneyLogTab,
) { state.value = value }
fun setMoneyLogHomeSubTab(
    state: MutableState<RegisterSubTab>,
    value: RegisterSubTab,
) { state.value = value }
fun setMoneyLogHomeDate(
    state: MutableState<LocalDate>,
    value: LocalDate,
) { state.value = value }
fun setMoneyLogHomeText(
    state: MutableState<String?>,
    value: String?,
) { state.value = value }
/**
 * Passing null clears the pending item.
 */
fun setMoneyLogHomePending(
    state: MutableState<CobrosPorConfirmar.Pendiente?>,
    value: CobrosPorConfirmar.Pendiente?,
) { state.value = value }
fun setMoneyLogHomeTextTwo(
    state: MutableState<String?>,
    value: String?,
) { state.value = value }
/**
 * The new list replaces the old one, so appending one notification means building a new list that
 * includes the existing items.
 */
fun setMoneyLogHomeNotifications(
    state: MutableState<List<AppNotification>>,
    value: List<AppNotification>,
) { state.value = value }
private fun setMoneyLogHomeTextThree(
    state: MutableState<String?>,
    value: String?,
) { state.value = value }
private fun setMoneyLogHomeOptionalCount(
    state: MutableState<Int?>,
    value: Int?,
) { state.value = value }
private fun setMoneyLogHomeGroups(
    state: MutableState<List<JointGroup>>,
    value: List<JointGroup>,
) { state.value = value }
private fun setMoneyLogHomeDateTwo(
    state: MutableState<LocalDate>,
    value: LocalDate,
) { state.value = value }
/**
 * Swapping the Strings object makes every composable that read it through moneyLogHomeStrings
 * recompose with the new text.
 */
fun setMoneyLogHomeStrings(
    state: MutableState<Strings>,
    value: Strings,
) { state.value = value }
