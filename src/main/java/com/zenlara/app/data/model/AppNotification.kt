package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Aviso del centro de notificaciones (moneylog_notifications); sin leer mientras readAt es null. */
@Serializable
data class AppNotification(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    val type: String = "info",
    val title: String = "",
    val message: String = "",
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /** El texto se guarda como `message` y la lista lo muestra como cuerpo. */
    val body: String get() = message
}
