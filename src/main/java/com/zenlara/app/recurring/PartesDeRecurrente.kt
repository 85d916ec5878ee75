package com.zenlara.app.recurring

import com.zenlara.app.data.model.RecurringExpense
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Un recurrente partido es **un pago, dos cobros** dentro del mes.
 *
 * Aquí se definen cobro por cobro, con su monto y su fecha; qué cobro ya se confirmó lo responde [cubiertas].
 */
object PartesDeRecurrente {

    /** Un cobro: su fecha y su monto. */
    data class Parte(val fecha: LocalDate, val monto: Double)

    /** El recurrente tiene un segundo día de cobro en el mes. */
    fun esPartido(r: RecurringExpense): Boolean = r.secondDayOfMonth != null

    /**
     * Sus cobros dentro de [mes]; vacío si en ese mes no cobra.
     * Un partido reparte el monto entre sus dos fechas según [partes].
     */
    fun delMes(r: RecurringExpense, mes: YearMonth, partes: PaydaySlotShares.Shares): List<Parte> {
        if (!FrecuenciaDeRecurrente.cobraEn(r, mes)) return emptyList()
        val primera = RecurringChargeDay.resolvedDate(r, mes)
        val segundo = r.secondDayOfMonth ?: return listOf(Parte(primera, r.amount))
        // A second day past month end moves to the last day, e.g. 31 in February becomes the 28th
        // or 29th.
        val segunda = mes.atDay(minOf(segundo, mes.lengthOfMonth()))
        return listOf(Parte(primera, r.amount * partes.first), Parte(segunda, r.amount * partes.second))
    }

    /**
     * Qué cobros de [delMes] ya confirmó un cobro ligado.
     *
     * Un recurrente *no* partido queda cubierto con cualquier ligado del mismo mes o a ≤3 días del cobro.
     * En uno partido, cada ligado del mes (o a ≤3 días de algún cobro) cubre el cobro más cercano.
     */
    fun cubiertas(r: RecurringExpense, delMes: List<Parte>, ligados: List<LocalDate>): Set<LocalDate> {
        if (delMes.isEmpty()) return emptySet()
        val cerca = { a: LocalDate, b: LocalDate -> abs(ChronoUnit.DAYS.between(a, b)) <= 3 }

        if (!esPartido(r)) {
            // Not split means delMes holds exactly one charge here, so single() does not throw.
            val unico = delMes.single().fecha
            return if (ligados.any { YearMonth.from(it) == YearMonth.from(unico) || cerca(it, unico) }) setOf(unico) else emptySet()
        }

        // Cada ligado se asigna a la fecha más cercana; en empate gana el primer cobro de la lista.
        val mes = YearMonth.from(delMes.first().fecha)
        // Only linked charges in this month or within 3 days of a date count, so one from late
        // last month can cover an early date.
        val candidatos = ligados.filter { l -> YearMonth.from(l) == mes || delMes.any { cerca(l, it.fecha) } }
        // Two linked charges near the same date cover only that date; the other half stays
        // pending.
        return candidatos.mapNotNull { l ->
            delMes.minByOrNull { abs(ChronoUnit.DAYS.between(l, it.fecha)) }?.fecha
        }.toSet()
    }
}
