package com.zenlara.app.summary

import java.time.LocalDate
import java.time.YearMonth

/**
 * Deuda en el pasado y serie del patrimonio a lo largo del tiempo.
 *
 * Las lecturas registradas de un préstamo son puntos en el tiempo, y con cada una los pagos
 * permiten reconstruir el valor en cada fecha. Funciones puras sobre cifras planas.
 */
object PatrimonioEnElTiempo {

    /** Un préstamo: sus lecturas de saldo y sus pagos, cada uno con su fecha. */
    data class Prestamo(
        val lecturas: List<Pair<LocalDate, Double>>,
        val pagos: List<Pair<LocalDate, Double>>,
    )

    /**
     * Lo que aún se le debía al préstamo en [fecha].
     *
     * - Si hay una lectura en o antes de la fecha, manda la última de ellas: sobre ella se
     *   descuentan los pagos posteriores a ella y hasta la fecha, sin bajar de cero.
     * - Si la fecha es anterior a la primera lectura, se parte de la primera y se le suman los
     *   pagos hechos después de la fecha y hasta esa lectura.
     * - Sin lecturas, cero.
     */
    fun deudaAl(p: Prestamo, fecha: LocalDate): Double {
        /**
         * A reading dated on the day itself counts as the base, and payments made that same day
         * are no longer subtracted.
         */
        val base = p.lecturas.filter { !it.first.isAfter(fecha) }.maxByOrNull { it.first }
        if (base != null) {
            val pagado = p.pagos
                .filter { it.first.isAfter(base.first) && !it.first.isAfter(fecha) }
                .sumOf { it.second }
            // A payment larger than the remaining balance leaves the debt at 0, never negative.
            return (base.second - pagado).coerceAtLeast(0.0)
        }
        val primera = p.lecturas.minByOrNull { it.first } ?: return 0.0
        /**
         * Reading 500 on 03-01 with a 100 payment on 02-10 gives a debt of 600 on 02-01, while a
         * payment on 02-01 itself is not added back.
         */
        val yaPagado = p.pagos.filter { it.first.isAfter(fecha) && !it.first.isAfter(primera.first) }
            .sumOf { it.second }
        return primera.second + yaPagado
    }

    /**
     * Patrimonio al final de cada mes: lo que se tenía en las cuentas menos lo que se le debía a
     * los préstamos a esa fecha. Los meses anteriores al primer movimiento no se incluyen; sin
     * movimientos, la serie viene vacía.
     */
    fun serie(
        saldoInicialCuentas: Double,
        movimientos: List<Pair<LocalDate, Double>>,
        prestamos: List<Prestamo>,
        meses: List<YearMonth>,
    ): List<Pair<YearMonth, Double>> {
        // The first month comes from the earliest movement, even if the loans are older.
        val primerMes = movimientos.minOfOrNull { YearMonth.from(it.first) } ?: return emptyList()
        return meses.filter { !it.isBefore(primerMes) }.map { mes ->
            val corte = mes.atEndOfMonth() // el patrimonio se mira al cierre del mes, no el día 1
            // The movements are accumulated in full for each month; the result is the balance up
            // to the cutoff, not just that month's flow.
            val saldo = saldoInicialCuentas + movimientos
                .filter { !it.first.isAfter(corte) }.sumOf { it.second }
            val deuda = prestamos.sumOf { deudaAl(it, corte) }
            mes to (saldo - deuda)
        }
    }
}
