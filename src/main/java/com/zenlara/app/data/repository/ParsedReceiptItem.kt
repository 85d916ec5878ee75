/*
 * One receipt line; description and amount are required when decoding, and the JSON key
 * category_id maps to categoryId.
 */
package com.zenlara.app.data.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParsedReceiptItem(
    val description: String,
    val amount: Double,
    @SerialName("category_id") val categoryId: String? = null,
)
