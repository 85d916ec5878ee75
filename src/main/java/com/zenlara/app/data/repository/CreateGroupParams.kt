/*
 * Serializable RPC argument holding a group name, sent as p_name.
 */
package com.zenlara.app.data.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CreateGroupParams(@SerialName("p_name") val name: String)
