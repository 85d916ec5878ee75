/*
 * Holds one informal debt with a named person, read from and written to snake_case JSON keys
 * through kotlinx.serialization.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only userId, personName, amount and direction; absent keys take the defaults
 * below, such as priority "media" and status "pending".
 */
@Serializable
data class InformalDebt(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    @SerialName("person_name") val personName: String,
    val description: String? = null,
    val amount: Double,
    val direction: String,
    @SerialName("due_date") val dueDate: String? = null,
    val priority: String = "media",
    val status: String = "pending",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("paid_at") val paidAt: String? = null
)
