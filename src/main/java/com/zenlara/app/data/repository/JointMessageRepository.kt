package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.JointMessage
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant

/** Chat de un grupo conjunto (moneylog_joint_messages). */
class JointMessageRepository {

    private val postgrest = SupabaseClientProvider.client.postgrest

    /** Mensajes del grupo, del más viejo al más nuevo. */
    suspend fun getMessages(groupId: String): List<JointMessage> =
        postgrest.from("moneylog_joint_messages")
            .select {
                filter { eq("group_id", groupId) }
                order("created_at", Order.ASCENDING)
            }
            .decodeList<JointMessage>()

    /** Envía [content] y devuelve el mensaje tal como quedó guardado (con id y hora). */
    suspend fun send(groupId: String, userId: String, content: String): JointMessage =
        postgrest.from("moneylog_joint_messages")
            .insert(JointMessage(groupId = groupId, senderId = userId, content = content)) { select() }
            .decodeSingle<JointMessage>()

    /** Marca el chat del grupo como leído por el usuario hasta ahora. */
    suspend fun markRead(groupId: String, userId: String) {
        postgrest.from("moneylog_joint_members").update({
            set("last_read_at", Timestamps.format(Instant.now()))
        }) {
            filter {
                eq("group_id", groupId)
                eq("user_id", userId)
            }
        }
    }
}
