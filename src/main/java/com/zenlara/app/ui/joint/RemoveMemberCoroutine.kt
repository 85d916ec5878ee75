/*
 * Removes a member by id, confirms it with a toast naming them, then reloads group, members and
 * usernames from the repositories. A failure at any step except cancellation is logged and turned
 * into an error message that also uses the name.
 */
package com.zenlara.app.ui.joint

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.JointMember
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast
import java.util.concurrent.CancellationException

/**
 * Saca del grupo al miembro [id] y refresca el estado.
 * [nombre] se muestra en el toast y en el mensaje de error.
 */
internal suspend fun removeMemberCoroutine(
    repository: JointGroupRepository,
    id: String,
    context: Context,
    nombre: String,
    groupId: String,
    profileRepository: ProfileRepository,
    grupo: MutableState<JointGroup?>,
    members: MutableState<List<JointMember>?>,
    error: MutableState<String?>,
    usernames: MutableState<Map<String, String>?>
) {
    try {
        repository.removeMember(id)
        // Shown before the refresh, so it appears even when reloading afterwards fails.
        MoneyLogToast.show(context, "$nombre salió del grupo.")
        refreshGroupMembers(repository, groupId, profileRepository, grupo, members, error, usernames)
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as a removal error.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo sacar al miembro", LogSafe.of(e))
        error.value = "No se pudo sacar a $nombre."
    }
}
