/*
 * Holds one payday checklist entry as a kotlinx serialization record, where SerialName maps each
 * camelCase property to its snake_case JSON key.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded JSON and then take those defaults, but
 * userId, paydayDate, itemType, itemRefId and amount must be present.
 */
@Serializable
data class PaydayChecklistItem(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    @SerialName("payday_date") val paydayDate: String,
    @SerialName("item_type") val itemType: String,
    @SerialName("item_ref_id") val itemRefId: String,
    val amount: Double,
    val checked: Boolean = false,
    @SerialName("pago_id") val pagoId: String? = null,
    @SerialName("gasto_id") val gastoId: String? = null,
    val sugerido: Double? = null,
    val arrastre: Double = 0.0,
    @SerialName("cuenta_id") val cuentaId: String? = null
)
