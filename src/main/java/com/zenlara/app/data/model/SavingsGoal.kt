/*
 * Serializable savings goal record, with @SerialName mapping snake_case JSON keys onto its
 * camelCase properties.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing id, priority or account_id keys decode to null, 1 and null.
 */
@Serializable
data class SavingsGoal(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    val name: String,
    @SerialName("target_amount") val targetAmount: Double,
    @SerialName("target_date") val targetDate: String,
    val priority: Int = 1,
    @SerialName("account_id") val accountId: String? = null
)
