package com.zenlara.app.payday

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.PaymentSchedule
import java.time.LocalDate
import java.time.ZoneId

/**
 * Works out which paydays a vacation set-aside covers, and how much is put aside on each payday.
 */
object CoberturaDeVacaciones {

    /**
     * Los primeros [cubre] pagos estrictamente después de [fecha] según el
     * calendario; menos si el calendario no tiene más pagos.
     */
    fun pagosCubiertos(schedule: PaymentSchedule, fecha: LocalDate, cubre: Int): List<LocalDate> {
        val salida = mutableListOf<LocalDate>()
        // Search starts the day after, so a set-aside made on a payday never covers that same
        // payday.
        var desde = fecha.plusDays(1)
        repeat(cubre) {
            // When the schedule has no further payday, the list found so far is returned, shorter
            // than cubre.
            val pago = PaydayCalculator.nextPayday(schedule, desde) ?: return salida
            salida.add(pago)
            // The next search starts after the payday found, so each payday is counted once.
            desde = pago.plusDays(1)
        }
        return salida
    }

    /** La fecha de apartado que cubre [fecha], o null si ninguna. */
    fun cubiertoPor(
        schedule: PaymentSchedule,
        fecha: LocalDate,
        vacaciones: List<Pair<LocalDate, Int>>,
    ): LocalDate? = vacaciones
        .firstOrNull { (apartado, cubre) -> fecha in pagosCubiertos(schedule, apartado, cubre) }
        ?.first

    /**
     * Lo que se aparta en el pago [fecha]: su propia parte ([parteDe]), salvo
     * que la cubra un apartado hecho en día de pago, más las partes de los
     * pagos que cubren los apartados hechos ese mismo día.
     */
    fun parteDelPago(
        schedule: PaymentSchedule,
        fecha: LocalDate,
        vacaciones: List<Pair<LocalDate, Int>>,
        parteDe: (LocalDate) -> Double,
    ): Double {
        // Si un apartado hecho en día de pago ya cubre este pago, no se aparta otra vez.
        val apartado = cubiertoPor(schedule, fecha, vacaciones)
        // Only set-asides made on a payday cancel this payday's own part; one made on another day
        // does not.
        val base = if (apartado != null && esPago(schedule, apartado)) 0.0
        else parteDe(fecha)
        // Set-asides made on this very payday add the parts of every payday they cover; e.g.
        // covering 2 paydays of 100 each gives 100 + 200 = 300.
        val cubiertos = vacaciones.filter { it.first == fecha && esPago(schedule, it.first) }
            .flatMap { (apartado, cubre) -> pagosCubiertos(schedule, apartado, cubre) }
        // Each covered payday's part comes from the same parteDe function.
        return base + cubiertos.sumOf { parteDe(it) }
    }

    /**
     * Las vacaciones planeadas que ya existen como movimientos ("source": "vacaciones",
     * cubrePagos no-null), como pares de fecha y pagos cubiertos.
     */
    fun deMovimientos(movimientos: List<Expense>): List<Pair<LocalDate, Int>> = movimientos
        .filter { it.source == "vacaciones" && it.cubrePagos != null }
        .map { Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() to it.cubrePagos!! }

    /** ¿Hay pago el día [dia] en la fuente? */
    private fun esPago(schedule: PaymentSchedule, dia: LocalDate): Boolean =
        PaydayCalculator.nextPayday(schedule, dia) == dia
}
