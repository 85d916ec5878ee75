/*
 * Describes one payment against a loan; kotlinx.serialization maps its snake_case JSON keys to
 * these camelCase properties.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only loanId, amount and paidAt are required; id, note and createdAt default to null, and isExtra
 * defaults to false.
 */
@Serializable
data class LoanPayment(
    val id: String? = null,
    @SerialName("loan_id") val loanId: String,
    val amount: Double,
    @SerialName("paid_at") val paidAt: String,
    val note: String? = null,
    @SerialName("is_extra") val isExtra: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null
)
