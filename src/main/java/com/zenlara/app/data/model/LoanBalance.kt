package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Một "chụp ảnh" số dư nợ của 1 khoản vay ở 1 ngày. Nối với Loan qua loan_id.
 */
@Serializable
data class LoanBalance(
    val id: String? = null,
    @SerialName("loan_id") val loanId: String,
    val balance: Double,
    @SerialName("as_of") val asOf: String,
    val source: String = "statement",
    val note: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
