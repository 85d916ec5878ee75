/*
 * Drives the group chat's realtime path. A fresh user creates a group, and a channel listens for
 * inserts into moneylog_joint_messages filtered to that group id. A message sent through
 * JointMessageRepository must come back over that channel with the same id and text. The listener
 * is set up and subscribed before the send, so the insert cannot be missed.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.JointMessage
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The group chat as JointChatScreen subscribes to it, against the running stand-in. */
@RunWith(RobolectricTestRunner::class)
class JointChatRealtimeTest {
    @Test
    fun sentMessageArrivesOverRealtime() = runBlocking(Dispatchers.IO) {
        val email = "chat-${UUID.randomUUID()}@test.local"
        AuthRepository().signUp(email, "secret123", "ana")
        // The id is read from a new AuthRepository right after signUp, with no signIn, so the test
        // needs the sign-up to leave a current user.
        val userId = AuthRepository().currentUserId()!!
        val groupId = JointGroupRepository().createGroup("Casa")

        val channel = SupabaseClientProvider.client.channel("joint-messages-$groupId")
        val inserts = channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
            table = "moneylog_joint_messages"
            filter("group_id", FilterOperator.EQ, groupId)
        }
        // UNDISPATCHED starts collecting the flow right here, before subscribe, so the listener
        // already exists when the channel joins.
        val arrived = async(start = CoroutineStart.UNDISPATCHED) { inserts.first().decodeRecord<JointMessage>() }
        // Blocks until the join completes; sending earlier could let the insert happen before the
        // channel receives events.
        channel.subscribe(blockUntilSubscribed = true)

        val sent = JointMessageRepository().send(groupId, userId, "hola")
        // Fails the test after 15 seconds if no insert arrives.
        val received = withTimeout(15_000) { arrived.await() }
        assertEquals(sent.id, received.id)
        assertEquals("hola", received.content)
        // Removes the channel from the shared client so it does not stay open after this test.
        SupabaseClientProvider.client.realtime.removeChannel(channel)
    }
}
