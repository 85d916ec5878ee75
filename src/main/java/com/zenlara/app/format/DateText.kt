/*
 * Turns dates into display text in the locale's language and shows the year only when it differs
 * from today's year. The string overload parses ISO text and delegates to the LocalDate overload.
 * Both that overload and withWeekday get their pattern from the private pattern helper.
 */
package com.zenlara.app.format

import java.time.LocalDate
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Fechas legibles dentro de la app: "29 de julio", "lunes 29 de julio", o
 * "29 de julio de 2023" si la fecha es de otro año.
 *
 * Las fechas internas llegan como texto "AAAA-MM-DD" (LocalDate.toString())
 * y eso es lo que recibe [of]. Los patrones de cada idioma los da la
 * librería estándar; aquí solo se decide si se muestra el año.
 */
object DateText {

    /**
     * [isoDate] en formato "AAAA-MM-DD". Si llegara en otro formato se
     * devuelve tal cual.
     * [today] decide si se muestra el año (solo cuando no coincide).
     */
    fun of(isoDate: String, locale: Locale, today: LocalDate = LocalDate.now()): String {
        val fecha = try {
            LocalDate.parse(isoDate)
        } catch (_: Exception) {
            // Text that LocalDate.parse rejects, such as "29/07/2024", comes back unchanged
            // instead of throwing.
            return isoDate
        }
        return of(fecha, locale, today)
    }

    /**
     * Only the year is compared: with today 2024-01-02, the date 2023-12-31 is in another year and
     * gets the locale's LONG pattern with the year.
     */
    fun of(date: LocalDate, locale: Locale, today: LocalDate = LocalDate.now()): String =
        date.format(DateTimeFormatter.ofPattern(pattern(locale, date.year == today.year), locale))

    /** Con el nombre del día al frente: "Lunes 29 de julio" / "Monday July 29". */
    fun withWeekday(date: LocalDate, locale: Locale, today: LocalDate = LocalDate.now()): String {
        // EEEE is the full weekday name in the locale, placed before the same day-month pattern
        // that of uses.
        val pattern = "EEEE " + pattern(locale, date.year == today.year)
        val texto = date.format(DateTimeFormatter.ofPattern(pattern, locale))
        // Sube solo la primera letra del nombre del día.
        return texto.replaceFirstChar { it.uppercase(locale) }
    }

    /**
     * Patrón de fecha para el idioma. En español e inglés, si la fecha es
     * del año en curso, se escribe a mano sin año ("29 de julio" / "July 29").
     * En cualquier otro caso se usa el patrón LARGO estándar del idioma,
     * que incluye el año.
     */
    private fun pattern(locale: Locale, elMismoAnio: Boolean): String {
        if (elMismoAnio) {
            // Only the language code is checked, so every Spanish or English region shares the
            // hand-written pattern.
            when (locale.language) {
                "es" -> return "d 'de' MMMM"   // 29 de julio
                "en" -> return "MMMM d"        // July 29
            }
        }
        // A null time style yields a date-only pattern in the ISO calendar for this locale.
        return DateTimeFormatterBuilder.getLocalizedDateTimePattern(
            FormatStyle.LONG, null, IsoChronology.INSTANCE, locale,
        )
    }
}
