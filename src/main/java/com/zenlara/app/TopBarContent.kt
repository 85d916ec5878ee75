package com.zenlara.app

import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.AppNotification
import com.zenlara.app.notifications.center.NotificationCenter
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogWhite
import kotlinx.coroutines.CoroutineScope

/**
 * Composable top bar whose title and actions read and write the shared MutableState holders passed
 * in, so changes made here reach every other reader of the same state.
 */
private class TopBarContent(
    private val tab: MutableState<MoneyLogTab>,
    private val hasNoOcioCategories: MutableState<Boolean>,
    private val showStreakInfo: MutableState<Boolean>,
    private val ocioStreak: MutableState<Int>,
    private val username: MutableState<String?>,
    private val notificationScope: CoroutineScope,
    private val showNotificationsPanel: MutableState<Boolean>,
    private val notificationCenter: NotificationCenter,
    private val userId: String,
    private val notificationHistory: MutableState<List<AppNotification>>,
    private val pendingChatGroupId: MutableState<String?>,
    private val activeRegisterSubTab: MutableState<RegisterSubTab>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The title and actions are built fresh on each recomposition from the current state
        // holders; only container and title colors are overridden from the defaults.
        TopAppBar(
            title = TopBarTitle(tab),
            actions = TopBarActions(hasNoOcioCategories, showStreakInfo, ocioStreak, username, notificationScope, showNotificationsPanel, notificationCenter, userId, notificationHistory, pendingChatGroupId, tab, activeRegisterSubTab),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = moneyLogPrimary,
                titleContentColor = moneyLogWhite
            )
        )
    }
}
