package com.zenlara.app.logging

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fila de log de error. `user_id` puede ser null. */
@Serializable
data class ErrorLogRow(
    @SerialName("user_id") val userId: String?,
    val message: String,
    val context: String,
)
