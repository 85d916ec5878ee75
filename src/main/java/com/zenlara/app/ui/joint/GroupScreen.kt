/*
 * Shows the joint-group area for the user: a header for the chosen group, selector chips when
 * there are several groups, sub-tab chips, and the screen for the active sub-tab. While the
 * settlement flow is open, ShareAccountsScreen replaces the whole layout. The selected group and
 * sub-tab live in remembered state, and an initial chat group id can override the selection.
 * Through callbacks the parent learns which group's chat is visible, when the initial chat has
 * been shown and when group membership changed. A polling loop checks every 20 seconds that the
 * user still belongs to the open group.
 */
package com.zenlara.app.ui.joint

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.tour.TourState
import com.zenlara.app.tour.tourAnchor
import com.zenlara.app.ui.components.MoneyLogScrollableRow
import com.zenlara.app.ui.components.MoneyLogSectionDivider
import com.zenlara.app.ui.components.MoneyLogSectionHeader
import com.zenlara.app.ui.components.MoneyLogToast
import com.zenlara.app.ui.theme.MoneyLogSoftWhite
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun GroupScreen(
    userId: String,
    groups: List<JointGroup>,
    initialChatGroupId: String? = null,
    onInitialChatConsumed: () -> Unit = {},
    onChatOpenChanged: (String?) -> Unit = {},
    onGroupsChanged: () -> Unit = {},
    tourState: TourState = TourState()
) {
    // Keyed on groups, so whenever a different list instance arrives the selection resets to the
    // first group, or to null for an empty list.
    var selectedGroupId by remember(groups) { mutableStateOf(groups.firstOrNull()?.id) }
    var subTab by remember { mutableStateOf(GroupSubTab.CHAT) }
    var showShareAccounts by remember { mutableStateOf(false) }

    // Runs on first composition and whenever initialChatGroupId changes; a null id keeps the
    // current selection and sub-tab.
    LaunchedEffect(initialChatGroupId) {
        if (initialChatGroupId != null) {
            selectedGroupId = initialChatGroupId
            subTab = GroupSubTab.CHAT
        }
    }

    // An unknown selected id, such as an initial chat id not present in groups, falls back to the
    // first group, so group is null only when groups is empty.
    val group = groups.find { it.id == selectedGroupId } ?: groups.firstOrNull()
    val groupId = group?.id
    val groupName = group?.name
    val context = LocalContext.current

    // Detect when the user is removed from the open group (kicked by admin)
    LaunchedEffect(groupId) {
        // Keyed on groupId, so switching groups cancels the running loop and starts a fresh one;
        // with no group nothing is polled.
        val gid = groupId ?: return@LaunchedEffect
        while (true) {
            // The first membership check happens 20 seconds after the group opens, not
            // immediately.
            delay(20_000)
            try {
                val myGroups = JointGroupRepository().getMyGroups()
                if (myGroups.none { it.id == gid }) {
                    MoneyLogToast.show(context, "Ya no eres parte de «${groupName ?: "el grupo"}».")
                    onGroupsChanged()
                    // The loop ends after a single notice; polling starts again only when groupId
                    // changes.
                    break
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the effect on a key change or on leaving composition
                // stops the loop instead of being swallowed by the catch below.
                throw e
            } catch (_: Exception) {
                // on errors keep polling
            }
        }
    }

    LaunchedEffect(groupId, subTab) {
        // Reports the group whose chat is on screen, or null while another sub-tab is shown.
        onChatOpenChanged(if (subTab == GroupSubTab.CHAT) groupId else null)
        // The initial chat counts as consumed only once that exact group's chat is actually
        // displayed.
        if (initialChatGroupId != null && groupId == initialChatGroupId && subTab == GroupSubTab.CHAT) {
            onInitialChatConsumed()
        }
    }
    // The effect above reports only on key changes, so this clears the open-chat report when the
    // screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { onChatOpenChanged(null) }
    }

    // All three must hold; if groupName is null the flag stays true but is ignored and the normal
    // layout shows.
    if (showShareAccounts && groupId != null && groupName != null) {
        ShareAccountsScreen(
            userId = userId,
            groupId = groupId,
            groupName = groupName,
            onDone = { showShareAccounts = false }
        )
        return
    }

    Column(Modifier.fillMaxSize().padding(top = 8.dp)) {
        if (groupName != null) MoneyLogSectionHeader(groupName)

        // Group selector when user is in MULTIPLE groups
        if (groups.size > 1) {
            MoneyLogScrollableRow(
                surfaceColor = MoneyLogSoftWhite,
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                contentPadding = PaddingValues(horizontal = 16.dp)
            ) {
                groups.forEach { g ->
                    FilterChip(
                        selected = g.id == groupId,
                        onClick = { selectedGroupId = g.id },
                        label = { Text(g.name ?: "") },
                        modifier = Modifier.padding(end = 4.dp)
                    )
                }
            }
        }

        // With an empty group list this message is all that appears, since the header and selector
        // were skipped.
        if (groupId == null) {
            Text("No perteneces a ningún grupo todavía.", Modifier.padding(16.dp))
            return@Column
        }
        // Sub-tab chips
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .tourAnchor("group_subtabs", tourState)
        ) {
            FilterChip(subTab == GroupSubTab.CHAT, { subTab = GroupSubTab.CHAT },
                { Text("Mensajes") }, modifier = Modifier.padding(end = 4.dp))
            FilterChip(subTab == GroupSubTab.MOVEMENTS, { subTab = GroupSubTab.MOVEMENTS },
                { Text("Núcleo Familiar") }, modifier = Modifier.padding(end = 4.dp))
            FilterChip(subTab == GroupSubTab.MEMBERS, { subTab = GroupSubTab.MEMBERS },
                { Text("Miembros") }, modifier = Modifier.padding(end = 4.dp))
            // Always unselected because it is not a sub-tab; it only sets the flag that swaps in
            // ShareAccountsScreen.
            FilterChip(
                selected = false,
                onClick = { showShareAccounts = true },
                label = { Text("Liquidación") }
            )
        }

        MoneyLogSectionDivider(Modifier.padding(horizontal = 16.dp))

        // Content area takes the remaining height
        Column(Modifier.weight(1f)) {
            // Fills the weighted remaining height; groupId is non-null here because of the early
            // return above.
            when (subTab) {
                GroupSubTab.CHAT -> JointChatScreen(groupId, userId)
                GroupSubTab.MOVEMENTS -> GroupMovementsScreen(groupId)
                GroupSubTab.MEMBERS -> GroupMembersScreen(userId, groupId, onGroupsChanged)
            }
        }
    }
}
