package com.zenlara.app.notifications.dedup

import com.zenlara.app.notifications.parser.TransactionType
import java.time.Instant

/** A transaction already known to the app, used as the deduplication match baseline. */
data class StoredTransaction(
    val id: String,
    val amount: Double,
    val type: TransactionType,
    val merchant: String?,
    val matchedSources: List<String>,
    val occurredAt: Instant
)
