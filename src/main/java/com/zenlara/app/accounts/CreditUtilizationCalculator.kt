/*
 * Derives owed, available and percent used from balance and limit.
 */
package com.zenlara.app.accounts

object CreditUtilizationCalculator {
    fun utilization(currentBalance: Double, creditLimit: Double): CreditUtilization {
        val owed = (-currentBalance).coerceAtLeast(0.0)
        val available = creditLimit - owed
        // Balance -250, limit 1000: 25%; limits at or below zero give 0.
        val percent = if (creditLimit <= 0.0) 0.0 else (owed / creditLimit * 100).coerceIn(0.0, 100.0)
        return CreditUtilization(available, owed, percent)
    }
}
