package com.zenlara.app.fuel

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Calendario de cambios del precio de la gasolina.
 *
 * El precio cambia cada 14 días contados desde el ancla (18-sep-2026).
 */
object FuelPriceSchedule {
    private val ANCHOR = LocalDate.of(2026, 9, 18)
    private const val PERIOD_DAYS = 14L

    /** ¿Toca cambio de precio en [date]? */
    fun isChangeDay(date: LocalDate): Boolean {
        // Negative for dates before the anchor; between() counts whole days.
        val dias = ChronoUnit.DAYS.between(ANCHOR, date)
        // floorMod keeps the remainder in 0..13 even for negative day counts, so the cycle extends
        // backwards: 4 days before the anchor gives -4, remainder 10.
        return Math.floorMod(dias, PERIOD_DAYS) == 0L
    }

    /** Desde qué fecha efectiva rige [from]: su propio día si toca cambio,
     *  o el último cambio anterior. */
    fun currentEffectiveDate(from: LocalDate): LocalDate {
        val dias = ChronoUnit.DAYS.between(ANCHOR, from)
        // Steps back by the remainder to the latest change day; a date 17 days after the anchor
        // goes back 3 days to anchor + 14.
        return from.minusDays(Math.floorMod(dias, PERIOD_DAYS))
    }
}
