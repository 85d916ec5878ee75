/*
 * Decoded receipt shape; every property has a default, so JSON missing any key still decodes, with
 * type becoming expense.
 */
package com.zenlara.app.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class ParsedReceipt(
    val merchant: String? = null,
    val date: String? = null,
    val total: Double? = null,
    val type: String = "expense",
    val items: List<ParsedReceiptItem> = emptyList(),
    val error: String? = null,
)
