/*
 * Holds one user's fuel price per liter effective from a given date, mapped to snake_case JSON
 * keys.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and createdAt may be absent, since both default to null.
 */
@Serializable
data class FuelPrice(
    val id: String? = null,
    @SerialName("user_id")        val userId: String,
    @SerialName("effective_on")   val effectiveOn: String,
    @SerialName("price_per_liter") val pricePerLiter: Double,
    @SerialName("created_at")     val createdAt: String? = null
)
