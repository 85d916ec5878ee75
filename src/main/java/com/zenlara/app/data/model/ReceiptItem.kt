package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable receipt line whose snake_case JSON keys map to camelCase properties; id, categoryId
 * and expenseId default to null, so their keys may be absent.
 */
@Serializable
data class ReceiptItem(
    val id: String? = null,
    @SerialName("receipt_id") val receiptId: String,
    @SerialName("user_id") val userId: String,
    val description: String,
    val amount: Double,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("expense_id") val expenseId: String? = null
)
