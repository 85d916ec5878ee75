package com.zenlara.app.recurring

import com.zenlara.app.data.model.RecurringExpense
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * Reglas de frecuencia de un recurrente: si "toca" en un mes y cuánto pesa al mes.
 */
object FrecuenciaDeRecurrente {

    /** Lo que el recurrente cuesta al mes: el monto entre los meses que reúne. */
    fun mensual(r: RecurringExpense): Double = r.amount / r.everyMonths.coerceAtLeast(1)

    /**
     * Zero or negative everyMonths is treated as monthly, matching the coerceAtLeast(1) in
     * mensual.
     */
    fun esMensual(r: RecurringExpense): Boolean = r.everyMonths <= 1

    /** Si ya sabe *cuándo*: es mensual o tiene un mes fijo. */
    fun tieneFecha(r: RecurringExpense): Boolean = esMensual(r) || r.fixedMonth != null

    /** Si el recurrente cobra en [mes]. */
    fun cobraEn(r: RecurringExpense, mes: YearMonth): Boolean = when {
        esMensual(r) -> true
        // floorMod keeps the result non-negative when the month is before fixedMonth; every 6 from
        // month 3 matches March and September.
        r.fixedMonth != null -> Math.floorMod(mes.monthValue - r.fixedMonth, r.everyMonths) == 0
        else -> false
    }

    /**
     * Lo que se aparta este mes: la cuota de cada mes que debió reunirse desde el último cobro, pero a lo
     * mucho el monto entero. Sin último cobro cuenta un mes; un mensual no aparta nada.
     */
    fun apartado(r: RecurringExpense, ultimoCobro: YearMonth?, mes: YearMonth): Double {
        if (esMensual(r)) return 0.0
        // Months between are counted from the last charge month; e.g. 1200 every 12 months, last
        // charged 4 months ago, sets aside 400.
        val meses = ultimoCobro?.let { ChronoUnit.MONTHS.between(it, mes).toInt() } ?: 1
        // A future last charge gives negative months, clamped to zero; a long gap is capped at one
        // full amount.
        return (mensual(r) * meses.coerceAtLeast(0)).coerceAtMost(r.amount)
    }
}
