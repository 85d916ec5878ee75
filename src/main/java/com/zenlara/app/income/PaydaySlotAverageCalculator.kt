package com.zenlara.app.income

import java.time.LocalDate

/**
 * Separa las ocurrencias de un ingreso en dos ranuras (día de cobro 1 y día de
 * cobro 2), asignando cada ocurrencia por proximidad en día del mes a qué ranura
 * pertenece, y promedia cada ranura por separado sobre una ventana de [windowMonths]
 * meses relativa a [today]. En caso de empate la ocurrencia va a la ranura 1.
 */
object PaydaySlotAverageCalculator {

    fun averages(
        paydayAmounts: List<Pair<LocalDate, Double>>,
        dayOfMonth1: Int,
        dayOfMonth2: Int,
        today: LocalDate,
        windowMonths: Long = 6
    ): Pair<Double, Double> {
        val windowStart = today.minusMonths(windowMonths)
        val inWindow = paydayAmounts.filter { it.first >= windowStart }

        val slot1 = mutableListOf<Double>()
        val slot2 = mutableListOf<Double>()

        for ((occDate, amount) in inWindow) {
            // Plain day-of-month distance with no wrap between months: day 31 against slots 1 and
            // 15 gives 30 vs 16, so it lands in slot 2.
            val d1 = Math.abs(occDate.dayOfMonth - dayOfMonth1)
            val d2 = Math.abs(occDate.dayOfMonth - dayOfMonth2)
            // The strict comparison sends ties, such as equal slot days, to slot 1.
            if (d2 < d1) slot2.add(amount) else slot1.add(amount)
        }

        // An empty slot yields 0.0 rather than dividing by zero, which would give NaN.
        val avg1 = if (slot1.isEmpty()) 0.0 else slot1.sum() / slot1.size
        val avg2 = if (slot2.isEmpty()) 0.0 else slot2.sum() / slot2.size
        return avg1 to avg2
    }
}
