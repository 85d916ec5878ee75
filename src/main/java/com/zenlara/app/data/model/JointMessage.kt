package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Mensaje del chat de un grupo conjunto (moneylog_joint_messages). */
@Serializable
data class JointMessage(
    val id: String? = null,
    @SerialName("group_id") val groupId: String,
    @SerialName("sender_id") val senderId: String,
    val content: String,
    @SerialName("created_at") val createdAt: String? = null,
)
