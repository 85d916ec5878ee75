package com.zenlara.app.notifications.parser

/** A transaction extracted from a notification, before matching and classification. */
data class ParsedTransaction(
    val amount: Double,
    val type: TransactionType,
    val merchant: String?,
    val source: String
)
