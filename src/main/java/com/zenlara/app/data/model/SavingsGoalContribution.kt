/*
 * Serializable record of one amount added to a goal through goal_id; a missing id or
 * contributed_at decodes to null.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SavingsGoalContribution(
    val id: String? = null,
    @SerialName("goal_id") val goalId: String,
    val amount: Double,
    @SerialName("contributed_at") val contributedAt: String? = null
)
