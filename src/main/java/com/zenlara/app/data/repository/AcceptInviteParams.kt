package com.zenlara.app.data.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** El nombre serializado del parámetro es p_token. */
@Serializable
internal data class AcceptInviteParams(@SerialName("p_token") val token: String)
