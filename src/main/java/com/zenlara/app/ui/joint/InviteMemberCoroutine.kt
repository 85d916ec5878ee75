/*
 * Creates an invite for the group through the repository and stores the returned token in shared
 * state. It then reloads group and members. Any failure other than cancellation is logged and
 * shown to the user as an error message.
 */
package com.zenlara.app.ui.joint

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.JointMember
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.logging.LogSafe
import java.util.concurrent.CancellationException

/** Genera la invitación y refresca el estado. */
internal suspend fun inviteMemberCoroutine(
    repository: JointGroupRepository,
    groupId: String,
    pendingInviteToken: MutableState<String?>,
    profileRepository: ProfileRepository,
    grupo: MutableState<JointGroup?>,
    members: MutableState<List<JointMember>?>,
    error: MutableState<String?>,
    usernames: MutableState<Map<String, String>?>
) {
    try {
        // The token is stored before the refresh, so it stays set even if refreshGroupMembers
        // throws afterwards.
        pendingInviteToken.value = repository.invite(groupId)
        refreshGroupMembers(repository, groupId, profileRepository, grupo, members, error, usernames)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as an invite
        // failure.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo invitar", LogSafe.of(e))
        error.value = "No se pudo invitar."
    }
}
