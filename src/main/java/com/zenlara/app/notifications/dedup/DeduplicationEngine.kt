package com.zenlara.app.notifications.dedup

import com.zenlara.app.notifications.parser.ParsedTransaction
import java.time.Duration
import java.time.Instant

/**
 * Deduplication. Two events represent the same transaction when they share amount
 * and type and occur within a time window (180 seconds by default).
 *
 * Matching requires only the amount, type and time window, never the merchant.
 * Merchant is enrichment, not an identity key. When a second event matches, the
 * existing record is enriched (a missing merchant filled in, the source appended to
 * matchedSources) rather than a duplicate being created.
 */
class DeduplicationEngine(private val windowSeconds: Long = 180) {

    /** Returns an existing transaction the incoming one duplicates, or null. */
    fun findMatch(
        existing: List<StoredTransaction>,
        incoming: ParsedTransaction,
        incomingTime: Instant
    ): StoredTransaction? = existing.firstOrNull { stored ->
        stored.amount == incoming.amount &&
            stored.type == incoming.type &&
            Duration.between(stored.occurredAt, incomingTime).abs().seconds <= windowSeconds
    }

    /** Enriches the stored transaction with the incoming event's details. */
    fun merge(existing: StoredTransaction, incoming: ParsedTransaction): StoredTransaction =
        existing.copy(
            // An unknown merchant is filled in from the later event; a known one stays.
            merchant = existing.merchant ?: incoming.merchant,
            // Append the new source to the audit trail.
            matchedSources = (existing.matchedSources + incoming.source).distinct()
        )
}
