package com.zenlara.app.importing

import com.zenlara.app.notifications.parser.TransactionType
import java.time.LocalDate

/** Import row with resolved transaction fields. */
data class ResolvedImportRow(
    val rowNumber: Int,
    val date: LocalDate?,
    val type: TransactionType?,
    val amount: Double?,
    val categoryName: String,
    val categoryId: String?,
    val accountName: String,
    val accountId: String?,
    val description: String?,
    val error: String?,
    val needsCategory: Boolean,
    val needsAccount: Boolean,
    val isDuplicate: Boolean,
    val included: Boolean,
    val categoryAmbiguous: Boolean = false,
    val transferenciaCon: Int? = null,
)
