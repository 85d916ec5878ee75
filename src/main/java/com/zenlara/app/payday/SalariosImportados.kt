package com.zenlara.app.payday

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.PaymentSchedule
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

/**
 * Une los PAGOS de salario ANOTADOS (fuente "payday") con los DEPÓSITOS presumibles
 * de salario importados desde el banco (fuente "import", tipo ingreso).
 *
 * Reutiliza el cálculo de días de pago del calendario: solo se toman depósitos
 * a ±1 día de un día de pago.
 */
object SalariosImportados {

    /** Historial unificado: salarios ANOTADOS (payday) + inferidos del banco. */
    fun historial(
        movimientos: List<Expense>,
        schedule: PaymentSchedule?,
    ): List<Expense> {
        val anotados = movimientos.filter { it.source == "payday" }
        // Recorded salaries first, then bank deposits not already matched to one.
        return (anotados + de(movimientos, schedule, anotados))
    }

    /**
     * Depósitos importados de tipo ingreso que presumiblemente son salario y NO están ya
     * cubiertos por un pago anotado (a ±3 días del día de pago).
     */
    fun de(
        movimientos: List<Expense>,
        schedule: PaymentSchedule?,
        pagosAnotados: List<Expense>,
    ): List<Expense> {
        if (schedule == null) return emptyList()
        val depositos = movimientos.filter {
            it.type == "income" && it.source == "import"
        }
        if (depositos.isEmpty()) return emptyList()

        val anotadosDias = pagosAnotados.map { it.dayOf() }
        val porDia = depositos.groupBy { it.dayOf() }
        // Safe to force: depositos is non-empty, so porDia has at least one key.
        val inicio = porDia.keys.minOrNull()!!
        val fin = porDia.keys.maxOrNull()!!

        val inferidos = mutableListOf<Expense>()
        // Starts a day early so a payday on the day before the first deposit is still matched to
        // it.
        var cursor = inicio.minusDays(1)
        while (true) {
            val pagoDia = PaydayCalculator.nextPayday(schedule, cursor) ?: break
            // Paydays up to one day past the last deposit are still checked, matching the −1
            // window.
            if (pagoDia.isAfter(fin.plusDays(1))) break
            // A recorded salary within 3 days covers this payday, so no deposit is inferred for
            // it.
            val yaCubierto = anotadosDias.any { abs(it.toEpochDay() - pagoDia.toEpochDay()) <= 3 }
            if (!yaCubierto) {
                // Depósito principal cercano al día de pago (−1/0/+1 días).
                val candidatos = (-1..1).flatMap { delta -> porDia[pagoDia.plusDays(delta.toLong())].orEmpty() }
                // The largest nearby deposit is taken as the salary; the membership check keeps
                // one deposit from being added for two adjacent paydays.
                candidatos.maxByOrNull { it.amount }?.let { if (it !in inferidos) inferidos += it }
            }
            // Moving past the payday guarantees progress, since nextPayday returns a date on or
            // after cursor.
            cursor = pagoDia.plusDays(1)
        }
        return inferidos
    }

    /**
     * Dates use the device's time zone, so grouping by day can shift when the zone changes.
     */
    private fun Expense.dayOf(): LocalDate =
        Timestamps.parse(occurredAt).atZone(ZoneId.systemDefault()).toLocalDate()
}
