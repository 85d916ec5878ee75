package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Perfil público del usuario (moneylog_profiles). */
@Serializable
data class Profile(
    @SerialName("user_id") val userId: String,
    val username: String,
    @SerialName("legal_version") val legalVersion: Int? = null,
    @SerialName("legal_accepted_at") val legalAcceptedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
