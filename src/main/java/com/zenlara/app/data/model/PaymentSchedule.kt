package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Programa de pago.
 */
@Serializable
data class PaymentSchedule(
    @SerialName("user_id") val userId: String,
    val type: String,
    @SerialName("day_of_month_1") val dayOfMonth1: Int? = null,
    @SerialName("day_of_month_2") val dayOfMonth2: Int? = null,
    @SerialName("weekend_rounding") val weekendRounding: String = "none",
    @SerialName("income_average_window_months") val incomeAverageWindowMonths: Int? = null,
    @SerialName("anchor_date") val anchorDate: String? = null,
    @SerialName("receives_decimo") val receivesDecimo: Boolean = false,
    @SerialName("decimo_con_quincena") val decimoConQuincena: Boolean = false,
)
