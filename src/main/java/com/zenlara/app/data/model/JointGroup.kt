package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un grupo conjunto (moneylog_joint_groups). */
@Serializable
data class JointGroup(
    val id: String? = null,
    val name: String? = null,
    @SerialName("created_by") val createdBy: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
