/*
 * The instant a manual entry is stored with, from the day picked on the form.
 */
package com.zenlara.app.ui.manualentry

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal object EntryTimestamps {

    /**
     * Hoy → ahora; otro día → 12:00 locales de ese día, para pagos e ingresos por igual.
     */
    fun forDate(date: LocalDate, isExpense: Boolean): Instant =
        if (date == LocalDate.now()) Instant.now()
        else date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
}
