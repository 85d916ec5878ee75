package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Amortización parcial de una deuda informal (moneylog_informal_debt_payments). */
@Serializable
data class InformalDebtPayment(
    val id: String? = null,
    @SerialName("debt_id") val debtId: String,
    val amount: Double,
    @SerialName("paid_at") val paidAt: String? = null,
)
