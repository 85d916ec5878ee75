/*
 * Loads a group's messages and merges them with those already in state, then fetches usernames
 * only for senders not yet cached. A failed load leaves state untouched, while a failed name
 * lookup keeps the merged messages; both are logged.
 */
package com.zenlara.app.ui.joint

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.JointMessage
import com.zenlara.app.data.repository.JointMessageRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.logging.LogSafe
import java.util.concurrent.CancellationException

private suspend fun reloadChat(
    messageRepository: JointMessageRepository,
    groupId: String,
    profileRepository: ProfileRepository,
    messages: MutableState<List<JointMessage>>,
    usernames: MutableState<Map<String, String>>,
) {
    try {
        // Loaded messages come first in the merge, so distinctBy keeps the loaded copy: loaded
        // [1,2] plus live [2,3] gives ids 1,2,3, with 2 taken from the load.
        val loaded = messageRepository.getMessages(groupId)
        // Fusionamos con los mensajes ya recibidos en vivo, sin duplicar por id.
        messages.value = (loaded + messages.value).distinctBy { it.id }.sortedBy { it.sortInstant() }
        // Each sender is requested at most once.
        val senderIds = messages.value.map { it.senderId }.distinct()
        val missing = senderIds.filter { !usernames.value.containsKey(it) }
        if (missing.isNotEmpty()) {
            usernames.value = usernames.value + profileRepository.getUsernames(missing)
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not logged as a failure below.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo recargar el chat", LogSafe.of(e))
    }
}
