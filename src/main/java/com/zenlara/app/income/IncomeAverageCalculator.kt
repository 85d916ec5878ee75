package com.zenlara.app.income

import java.time.LocalDate

/**
 * Calcula el promedio de ingresos sobre una ventana de los últimos
 * [windowMonths] meses relativa a [today]. Solo cuenta las ocurrencias dentro de
 * esa ventana. Devuelve 0.0 si no hay ocurrencias en la ventana.
 */
object IncomeAverageCalculator {

    fun average(
        paydayAmounts: List<Pair<LocalDate, Double>>,
        today: LocalDate,
        windowMonths: Long = 6
    ): Double {
        // The window start is inclusive and has no upper bound, so dates after today also count.
        // minusMonths clamps the day, so Mar 31 minus 1 month is Feb 28 or 29.
        val windowStart = today.minusMonths(windowMonths)
        val inWindow = paydayAmounts.filter { it.first >= windowStart }
        if (inWindow.isEmpty()) return 0.0
        return inWindow.sumOf { it.second } / inWindow.size
    }
}
