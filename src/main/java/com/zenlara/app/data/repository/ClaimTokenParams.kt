/*
 * Serializable RPC argument holding a token, sent as the p_token key.
 */
package com.zenlara.app.data.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ClaimTokenParams(@SerialName("p_token") val token: String)
