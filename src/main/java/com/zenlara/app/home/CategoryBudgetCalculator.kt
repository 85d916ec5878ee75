package com.zenlara.app.home

object CategoryBudgetCalculator {
    /**
     * Remaining amount for a category in the viewed period.
     * Returns null unless both periods match exactly with a non-null limit.
     * A negative result means the limit was exceeded; it is not clamped.
     */
    fun remaining(spent: Double, limit: Double?, limitPeriod: String?, viewPeriod: String): Double? {
        if (limit == null || limitPeriod == null || limitPeriod != viewPeriod) return null
        // No clamping: a limit of 100 with 130 spent gives -30, so callers can see the overspend.
        return limit - spent
    }
}
