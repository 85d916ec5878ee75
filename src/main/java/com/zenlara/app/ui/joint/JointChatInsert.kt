/*
 * Applies one realtime insert event to chat state by decoding the new message, adding it in sort
 * order unless its id is already present, and looking up the sender's username when none is
 * cached.
 */
package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.JointMessage
import com.zenlara.app.data.repository.ProfileRepository
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.decodeRecord

private suspend fun handleInsert(
    insert: PostgresAction.Insert,
    profileRepository: ProfileRepository,
    messages: MutableState<List<JointMessage>>,
    usernames: MutableState<Map<String, String>>,
) {
    val message = insert.decodeRecord<JointMessage>()
    // The id check keeps a message that was already loaded from appearing twice when its insert
    // event arrives.
    if (messages.value.none { it.id == message.id }) {
        // Mantener el orden por instante de ordenación.
        messages.value = (messages.value + message).sortedBy { it.sortInstant() }
    }
    // A name already cached is not fetched again.
    if (usernames.value[message.senderId] == null) {
        // If the lookup returns no entry for this sender, the cache stays empty for it, so the
        // next insert from that sender queries again.
        val fetched = profileRepository.getUsernames(listOf(message.senderId))
        usernames.value = usernames.value + fetched
    }
}
