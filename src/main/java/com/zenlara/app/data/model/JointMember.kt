package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Miembro o invitación pendiente de un grupo conjunto (moneylog_joint_members). */
@Serializable
data class JointMember(
    val id: String? = null,
    @SerialName("group_id") val groupId: String,
    @SerialName("user_id") val userId: String? = null,
    val status: String = "pending",
    @SerialName("invite_token") val inviteToken: String? = null,
    @SerialName("invite_expires_at") val inviteExpiresAt: String? = null,
    @SerialName("joined_at") val joinedAt: String? = null,
    @SerialName("last_read_at") val lastReadAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
