/*
 * Holds one receipt record as a serializable value whose properties map to snake_case keys.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userId and occurredAt have no defaults, so decoding input that lacks either fails, while a
 * missing status becomes pending_review.
 */
@Serializable
data class Receipt(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    @SerialName("account_id") val accountId: String? = null,
    @SerialName("photo_path") val photoPath: String? = null,
    val merchant: String? = null,
    @SerialName("occurred_at") val occurredAt: String,
    @SerialName("total_amount") val totalAmount: Double? = null,
    val status: String = "pending_review"
)
