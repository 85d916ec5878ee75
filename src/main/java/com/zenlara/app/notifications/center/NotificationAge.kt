package com.zenlara.app.notifications.center

import com.zenlara.app.data.Timestamps
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Formats how long ago a message was created, in Spanish, against a passed "now"
 * so the mapping is testable. Coarse: minutes, hours, then days.
 */
object NotificationAge {

    /**
     * A timestamp that fails to parse yields an empty label rather than throwing, so one bad row
     * cannot break the list.
     */
    fun describe(createdAt: String, now: Instant = Instant.now()): String {
        val created = try {
            Timestamps.parse(createdAt)
        } catch (e: Exception) {
            return ""
        }
        val minutes = ChronoUnit.MINUTES.between(created, now)
        // A future createdAt gives negative minutes and also lands here as "recién".
        if (minutes < 1) return "recién"
        if (minutes < 60) return "hace $minutes min"
        val hours = ChronoUnit.HOURS.between(created, now)
        if (hours < 24) return "hace $hours h"
        // Each unit is whole and truncated: 47 hours is 1 day, which reads "ayer".
        val days = ChronoUnit.DAYS.between(created, now)
        return if (days == 1L) "ayer" else "hace $days días"
    }

    /** The icon for a message type. */
    fun iconFor(type: String): String = when (type) {
        "card_statement_reminder", "card_payment_due_reminder" -> "💳"
        "loan_balance_reminder" -> "🏦"
        "payday_reminder" -> "💰"
        "recurring_expense_reminder" -> "🔁"
        "nightly_summary" -> "🌙"
        "fuel_price_change" -> "⛽"
        "app_update" -> "✨"
        else -> "🔔"
    }
}
