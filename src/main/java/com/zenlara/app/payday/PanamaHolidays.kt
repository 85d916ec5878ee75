package com.zenlara.app.payday

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/**
 * Feriados de Panamá: una tabla de feriados fijos más Martes de Carnaval
 * y Jueves Santo, calculados a partir del domingo de Pascua.
 *
 * Un lunes que sigue a un domingo feriado también se cuenta como feriado
 * ("Puente (...)" en el nombre).
 */
object PanamaHolidays {

    /**
     * Month and day with no year, so each entry matches that date in every year.
     */
    private data class FixedHoliday(val month: Int, val day: Int, val name: String)

    /** Feriados que se repiten cada año en la misma fecha. */
    private val fixed = listOf(
        FixedHoliday(1, 1, "Año Nuevo"),
        FixedHoliday(1, 9, "Día de los Mártires"),
        FixedHoliday(5, 1, "Día del Trabajo"),
        FixedHoliday(11, 3, "Separación de Panamá de Colombia"),
        FixedHoliday(11, 5, "Día de Colón"),
        FixedHoliday(11, 10, "Primer Grito de Independencia"),
        FixedHoliday(11, 28, "Independencia de Panamá de España"),
        FixedHoliday(12, 8, "Día de las Madres"),
        FixedHoliday(12, 20, "Día de los Difuntos / Invasión"),
        FixedHoliday(12, 25, "Navidad"),
    )

    /** Algoritmo de Meeus/Jones/Butcher para el domingo de Pascua. */
    fun easterSunday(year: Int): LocalDate {
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        /**
         * The value 114 + h + l - 7m always gives month 3 or 4, and the remainder gives the day;
         * for example, 2024 yields 31 March.
         */
        val month = (h + l - 7 * m + 114) / 31
        val day = ((h + l - 7 * m + 114) % 31) + 1
        return LocalDate.of(year, month, day)
    }

    /** Nombre de SU feriado (exacto), sin contar puentes. */
    private fun baseHolidayName(date: LocalDate): String? {
        // Fixed dates are checked first; if one coincided with a movable holiday, the fixed name
        // would be the one returned.
        fixed.firstOrNull { it.month == date.monthValue && it.day == date.dayOfMonth }
            ?.let { return it.name }

        val easter = easterSunday(date.year)
        return when (date) {
            // Carnival Tuesday is always 47 days before Easter Sunday, and Holy Thursday 3 days
            // before.
            easter.minusDays(47) -> "Martes de Carnaval"
            easter.minusDays(3) -> "Jueves Santo"
            else -> null
        }
    }

    /**
     * Nombre del feriado en esta fecha, o null si no es feriado.
     * Considera los feriados fijos y móviles, y los puentes de lunes.
     */
    fun holidayName(date: LocalDate): String? {
        baseHolidayName(date)?.let { return it }

        // Si hoy es lunes y ayer (domingo) fue feriado, hoy es puente.
        if (date.dayOfWeek == DayOfWeek.MONDAY) {
            val ayer = date.minusDays(1)
            // Only base holidays are checked for the Sunday, so a bridge never chains into another
            // bridge.
            baseHolidayName(ayer)?.let { return "Puente ($it)" }
        }

        return null
    }

    fun isHoliday(date: LocalDate): Boolean = holidayName(date) != null

    /** Laborable = ni sábado, ni domingo, ni feriado de Panamá. */
    fun isBusinessDay(date: LocalDate): Boolean =
        date.dayOfWeek != DayOfWeek.SATURDAY &&
            date.dayOfWeek != DayOfWeek.SUNDAY &&
            !isHoliday(date)

    /** El mismo día si ya es laborable, o el laborable anterior más cercano. */
    fun previousBusinessDay(date: LocalDate): LocalDate {
        var d = date
        // Terminates because every week has business days; each step recomputes Easter for the
        // year, which also handles crossing into the previous year.
        while (!isBusinessDay(d)) d = d.minusDays(1)
        return d
    }

    /** El mismo día si ya es laborable, o el laborable siguiente más cercano. */
    fun nextBusinessDay(date: LocalDate): LocalDate {
        var d = date
        // Same as above but forward; a holiday Monday bridge after a Sunday holiday is skipped
        // too.
        while (!isBusinessDay(d)) d = d.plusDays(1)
        return d
    }

    /** Último laborable del mes. */
    fun lastBusinessDayOfMonth(yearMonth: YearMonth): LocalDate =
        previousBusinessDay(yearMonth.atEndOfMonth())

    /** Primer laborable del mes (el "1" si no es fin de semana ni feriado). */
    fun firstBusinessDayOfMonth(yearMonth: YearMonth): LocalDate =
        nextBusinessDay(yearMonth.atDay(1))
}
