package com.zenlara.app.loans

import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanPayment
import java.time.LocalDate

/**
 * Lo que va pagado y el progreso ideal de un préstamo, en función del historial de pagos.
 */
object ProgresoDelPrestamo {

    data class Progreso(
        /** Suma de lo registrado a partir del inicio de seguimiento. */
        val pagado: Double,
        /** Cuántos pagos se registraron desde el inicio de seguimiento. */
        val pagos: Int,
        /** Desde qué fecha se lleva el seguimiento (inicio o primer pago). */
        val desde: LocalDate,
        /** Lo esperado a la fecha: cuota × pagos que tocaban. null sin cuota conocida. */
        val esperado: Double?,
        /** Cuántos pagos tocaban a la fecha (lo "ideal"); null sin cuota conocida. */
        val pagosEsperados: Int?,
    )

    /**
     * @param diaDeCobro día del mes en que se cobra la cuota.
     */
    fun de(prestamo: Loan, pagos: List<LoanPayment>, diaDeCobro: Int, hoy: LocalDate = LocalDate.now()): Progreso {
        /**
         * Dates are parsed with LocalDate.parse, so every paidAt must be ISO yyyy-MM-dd or this
         * throws.
         */
        val primerPago = pagos.map { LocalDate.parse(it.paidAt) }.minOrNull()
        /**
         * The earlier of tracking start and first payment wins; with neither, tracking starts
         * today and the expected count is at most one.
         */
        val desde = listOfNotNull(prestamo.trackingStartedOn?.let(LocalDate::parse), primerPago).minOrNull() ?: hoy
        /**
         * Payments before the start date are dropped, though with the minimum above none can be
         * earlier.
         */
        val desdePrestamo = pagos.filter { !LocalDate.parse(it.paidAt).isBefore(desde) }

        val vecesQuePasoElDia = vecesQuePasoElDia(diaDeCobro, desde, hoy)

        return Progreso(
            pagado = desdePrestamo.sumOf { it.amount },
            pagos = desdePrestamo.size,
            desde = desde,
            esperado = prestamo.paymentAmount?.let { it * vecesQuePasoElDia },
            pagosEsperados = vecesQuePasoElDia.takeIf { prestamo.paymentAmount != null },
        )
    }

    /** Meses (desde [desde] inclusive, hasta [hoy] inclusive) en que tocaba el [dia] de cada mes. */
    private fun vecesQuePasoElDia(dia: Int, desde: LocalDate, hoy: LocalDate): Int {
        if (hoy.isBefore(desde)) return 0
        // Clamp to month length: a charge day of 31 falls on 28 or 29 in February, 30 in April.
        var fecha = desde.withDayOfMonth(minOf(dia, desde.lengthOfMonth()))
        // If this month's charge day is already past on the start date, counting begins next
        // month; e.g. start on the 20th with day 5 skips to the 5th of the next month.
        if (fecha.isBefore(desde)) fecha = (fecha.plusMonths(1)).withDayOfMonth(minOf(dia, fecha.plusMonths(1).lengthOfMonth()))
        var n = 0
        while (!fecha.isAfter(hoy)) {
            n++
            fecha = fecha.plusMonths(1).withDayOfMonth(minOf(dia, fecha.plusMonths(1).lengthOfMonth()))
        }
        return n
    }
}
