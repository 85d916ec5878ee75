package com.zenlara.app.payday

import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.recurring.FrecuenciaDeRecurrente
import com.zenlara.app.recurring.PartesDeRecurrente
import com.zenlara.app.recurring.PaydaySlotShares
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * La pantalla de alcance: con saldo + lo que va a entrar − lo que ya
 * está comprometido hasta próximo pago, ¿a dónde llego antes de cobrar?
 *
 * Función pura sobre los recurrentes de la cuenta, proyectando sus
 * mensualidades hasta el siguiente pago.
 */
object AlcanceDeCuenta {

    /** Un cobro próximo a la cuenta: qué es, cuándo cae y cuánto le toca. */
    data class Cobro(val nombre: String, val fecha: LocalDate, val monto: Double)

    /** Saldo + lo que va a entrar − todo lo que cae antes del próximo pago. Puede ser negativo. */
    fun resultado(saldo: Double, porPasar: Double, cobros: List<Cobro>): Double =
        saldo + porPasar - cobros.sumOf { it.monto }

    /**
     * Los cobros de [cuentaId] que caen desde el primer día del mes de [hoy]
     * (o desde [empezo], si es posterior) hasta antes de [siguientePago].
     * Cada mensualidad se reparte según [partes]; las partes ya cubiertas por
     * movimientos o descartadas se excluyen.
     *
     * Con [empezo] en el futuro del tramo no hay cobros.
     */
    fun cobrosAntes(
        recurrentes: List<RecurringExpense>,
        movimientos: List<Expense>,
        cuentaId: String,
        hoy: LocalDate,
        siguientePago: LocalDate,
        descartados: Set<String>,
        zona: ZoneId = ZoneId.systemDefault(),
        empezo: LocalDate? = null,
        partes: PaydaySlotShares.Shares = PaydaySlotShares.EVEN,
    ): List<Cobro> {
        // Movements already linked to a recurring expense, grouped by its id; the parts they cover
        // are left out below.
        val cubiertos = CobrosPorConfirmar.ligados(movimientos, zona)
        // Start from the first of this month, or from the start date if that is later, so past
        // parts of this month still count.
        val desde = listOfNotNull(hoy.withDayOfMonth(1), empezo).max()
        // Month is included while its first day is not after the next payday; the payday's own
        // month is projected too, and the date filter below trims it.
        val meses = generateSequence(YearMonth.from(desde)) { it.plusMonths(1) }
            .takeWhile { !it.atDay(1).isAfter(siguientePago) }
            .toList()
        // Only active recurring expenses of this account that have a date take part.
        return recurrentes
            .filter { it.active && it.accountId == cuentaId && FrecuenciaDeRecurrente.tieneFecha(it) }
            .flatMap { rec ->
                val id = rec.id ?: return@flatMap emptyList()
                // Each month's payment is split into parts by the payday shares; every part has
                // its own date and amount.
                meses.flatMap { mes ->
                    val partesMes = PartesDeRecurrente.delMes(rec, mes, partes)
                    val cubren = cubiertos[id].orEmpty()
                    // Dates of this month's parts that the linked movements already cover.
                    val ligadas = PartesDeRecurrente.cubiertas(rec, partesMes, cubren)
                    partesMes
                        .filter {
                            // The range is half-open: a part on the start date counts, a part on
                            // the next payday does not.
                            !it.fecha.isBefore(desde) &&
                                it.fecha.isBefore(siguientePago) &&
                                it.fecha !in ligadas &&
                                CobrosPorConfirmar.llave(id, it.fecha) !in descartados
                        }
                        .map { Cobro(rec.name.trim(), it.fecha, it.monto) }
                }
            }
            .sortedBy { it.fecha }
    }
}
