package com.zenlara.app.payday

import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.planning.MonthlyObligations
import com.zenlara.app.recurring.FrecuenciaDeRecurrente
import com.zenlara.app.recurring.PartesDeRecurrente
import com.zenlara.app.recurring.RecurringChargeDay
import java.time.LocalDate
import java.time.YearMonth

/**
 * "Sobres del pago": para un día de pago, arma cuánto se sugiere separar
 * para cada destino (recurrentes, préstamos y apartes sueltos).
 */
object SobresDelPago {

    /** Tipos de ítem cuyo pendiente del pago anterior se arrastra a este pago. */
    private val SE_ARRASTRAN = setOf("recurring", "apartado", "loan")

    data class Sobre(
        val itemType: String,
        val refId: String,
        /** cuánto se sugiere separar en este pago */
        val sugerido: Double,
        /** lo que viene arrastrado */
        val arrastre: Double,
        val cuentaId: String?
    )

    /** Destino candidato antes de sumar lo arrastrado.
     *  [parteNormal] = lo que normalmente toca separar cuando el cargo cae
     *  antes del siguiente pago; null si no aplica. */
    data class Aparte(
        val itemType: String,
        val refId: String,
        val monto: Double,
        val cuentaId: String?,
        val parteNormal: Double? = null
    )

    fun armar(
        recurrentes: List<RecurringExpense>,
        prestamos: List<Loan>,
        otros: List<Aparte>,
        /** factor de reparto del ingreso (se acota a 0..12) */
        incomeShare: Double,
        hoy: LocalDate,
        anterior: List<PaydayChecklistItem>,
        /** fecha del siguiente pago; null = no se revisan los cargos que
         *  caen antes de él */
        siguientePago: LocalDate? = null,
        /** si se suma lo pendiente del pago anterior */
        arrastrarPendientes: Boolean = true
    ): List<Sobre> {
        // Clamps the share so a negative or extreme factor cannot zero out or inflate every
        // envelope beyond 12 times.
        val share = incomeShare.coerceIn(0.0, 12.0)
        val activos = recurrentes.filter { it.active }
        val activeRecurringIds = activos.mapNotNull { it.id }.toSet()

        val candidatos = mutableListOf<Aparte>()
        activos.forEach { r ->
            val id = r.id ?: return@forEach
            // Parte mensual del saldo pendiente hasta su fecha objetivo.
            val cuota = if (r.outstandingBalance > 0) {
                val plazo = r.outstandingTargetDate
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: hoy
                MonthlyObligations.monthlyShare(r.outstandingBalance, plazo, hoy)
            } else 0.0
            // Non-monthly recurring items become "apartado", so the charge-date check below never
            // applies to them.
            val tipo = if (FrecuenciaDeRecurrente.esMensual(r)) "recurring" else "apartado"
            val mensual = (FrecuenciaDeRecurrente.mensual(r) + cuota) * share
            // Cargo mensual no partido que cae antes del siguiente pago.
            val siguiente = if (tipo == "recurring" && siguientePago != null
                && !PartesDeRecurrente.esPartido(r)) {
                RecurringChargeDay.nextChargeDate(r, hoy)
                    .takeIf { it.isBefore(siguientePago) }
            } else null
            if (siguiente != null) {
                // Steps back one month from the upcoming charge to find when the previous charge
                // fell.
                val mesQueCae = YearMonth.from(siguiente).minusMonths(1)
                val cargoAnterior = RecurringChargeDay.resolvedDate(r, mesQueCae)
                // Se descuenta lo ya separado en un pago posterior al cargo anterior.
                val recorrido = anterior.firstOrNull {
                    // Only a checked item dated after the previous charge counts, because earlier
                    // payments went to that charge. Dates that fail to parse never match, and only
                    // the first match is used.
                    it.itemType == "recurring" && it.itemRefId == id &&
                        it.checked &&
                        runCatching { LocalDate.parse(it.paydayDate).isAfter(cargoAnterior) }
                            .getOrDefault(false)
                }?.amount ?: 0.0
                // For example, a monthly amount of 100 with 40 already set aside gives a pending
                // amount of 60. With a share of 0.5, the normal part is 50, so the carry-over is
                // 10.
                val pendiente = (FrecuenciaDeRecurrente.mensual(r) + cuota - recorrido).coerceAtLeast(0.0)
                candidatos += Aparte(tipo, id, pendiente, r.accountId, mensual)
            } else {
                candidatos += Aparte(tipo, id, mensual, r.accountId)
            }
        }
        prestamos.filter { it.status == "active" && !it.payrollDeducted }.forEach { l ->
            val id = l.id ?: return@forEach
            val monto = l.paymentAmount ?: return@forEach
            // Préstamo ligado a un recurrente activo: ya se cuenta por el recurrente.
            if (l.recurringExpenseId != null && l.recurringExpenseId in activeRecurringIds) return@forEach
            candidatos += Aparte("loan", id, monto * share, l.accountId)
        }
        // Extra set-asides are added as given, without applying the share.
        candidatos += otros

        // Lo que quedó pendiente de cada ítem del pago anterior
        val cobrado = anterior
            .filter { arrastrarPendientes && it.itemType in SE_ARRASTRAN }
            .associateBy({ it.itemType to it.itemRefId }) {
                // The desired amount is the earlier suggestion, or the amount when there was none.
                // An unchecked item carries over in full, and a result below zero becomes 0.
                val deseado = it.sugerido ?: it.amount
                val yaSeparado = if (it.checked) it.amount else 0.0
                (deseado - yaSeparado).coerceAtLeast(0.0)
            }

        return candidatos.map { c ->
            val parteNormal = c.parteNormal
            // When a charge falls before the next payday, the whole pending amount is suggested
            // and the previous payday's leftover map is not added. The carry-over is how far that
            // amount exceeds the normal share, so the item is not counted twice.
            if (parteNormal != null) {
                Sobre(c.itemType, c.refId, c.monto,
                    arrastre = (c.monto - parteNormal).coerceAtLeast(0.0),
                    cuentaId = c.cuentaId)
            } else {
                // If the previous checklist repeats a type and id pair, associateBy keeps the last
                // entry.
                val arrastre = cobrado[c.itemType to c.refId] ?: 0.0
                Sobre(c.itemType, c.refId, sugerido = c.monto + arrastre,
                    arrastre = arrastre, cuentaId = c.cuentaId)
            }
        }.filter { it.sugerido > 0.005 }
    }

    /** Totales por cuenta de lo marcado en el checklist. */
    fun porCuenta(items: List<PaydayChecklistItem>): Map<String, Double> =
        items.filter { it.checked && it.cuentaId != null }.groupBy { it.cuentaId!! }.mapValues { (_, v) -> v.sumOf { it.amount } }
}
