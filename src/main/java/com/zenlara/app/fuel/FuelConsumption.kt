package com.zenlara.app.fuel

import java.time.LocalDate
import java.time.YearMonth

/**
 * Litros consumidos por mes, calculados a partir de lo que ya compraste
 * (importe ÷ precio por litro). No los digitas: salen solos.
 *
 * El mes en curso está incompleto y se excluye.
 */
object FuelConsumption {

    /** Mínimo de meses cerrados para poder calcular el promedio. */
    const val MIN_MONTHS = 2

    /** Litros comprados por cada mes con compras de combustible.
     *
     *  Cuenta la compra en el mes de su fecha (on). El mes en curso se
     *  excluye: todavía no está cerrado. */
    fun litersByMonth(purchases: List<FuelPurchase>, today: LocalDate): Map<YearMonth, Double> {
        // Compares year and month together, so the same month of an earlier year is still counted
        // as a closed month.
        val hoy = YearMonth.from(today)
        return purchases
            .filter { YearMonth.from(it.on) != hoy }
            .groupBy { YearMonth.from(it.on) }
            .mapValues { (_, compras) -> compras.sumOf { it.liters } }
    }

    /** Promedio de litros por mes, o null si aún no hay dos meses cerrados. */
    fun averageLitersPerMonth(purchases: List<FuelPurchase>, today: LocalDate): Double? {
        val porMes = litersByMonth(purchases, today)
        // With fewer than two closed months one month alone would pass as an average; the caller
        // gets null instead.
        if (porMes.size < MIN_MONTHS) return null
        // Averages only months that had purchases; a closed month with no purchases has no key and
        // does not pull the average toward zero.
        return porMes.values.average()
    }

    /** Cuánto cambia el gasto del mes si la gasolina varía `deltaPerLiter` por litro. */
    fun monthlyImpact(
        purchases: List<FuelPurchase>,
        deltaPerLiter: Double,
        today: LocalDate
    ): Double? = averageLitersPerMonth(purchases, today)?.times(deltaPerLiter)
}
