package com.zenlara.app.home

import java.time.LocalDate

object DailyBalanceCalculator {
    /**
     * Builds the daily integral series over [from, to] (inclusive).
     * daily net = sum of tx amounts on that date (0.0 if none).
     * cumulative[d] = seed + sum of nets for all dates <= d, including transactions
     *   before [from]. Empty days carry the cumulative forward unchanged.
     * [transactions] are (date, amount) pairs.
     */
    fun dailyBalances(
        transactions: List<Pair<LocalDate, Double>>,
        from: LocalDate,
        to: LocalDate,
        seed: Double = 0.0,
    ): List<DayBalance> {
        val netByDate = transactions
            .filter { !it.first.isBefore(from) && !it.first.isAfter(to) }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.sum() }
        // Earlier transactions only shift the starting value, so the first day already reflects
        // history. Example: seed 10, -5 before from, +20 on from makes the first cumulative 25.
        var cumulative = seed + transactions.filter { it.first.isBefore(from) }.sumOf { it.second }
        val result = mutableListOf<DayBalance>()
        var day = from
        // If from is after to, the loop never runs and the list is empty. Transactions after to
        // are ignored entirely.
        while (!day.isAfter(to)) {
            val net = netByDate[day] ?: 0.0
            cumulative += net
            result.add(DayBalance(day, net, cumulative))
            day = day.plusDays(1)
        }
        return result
    }
}
