package com.zenlara.app.recurring

import com.zenlara.app.data.model.RecurringExpense
import java.time.LocalDate
import java.time.YearMonth

/**
 * El plan de "aparta por corte": cuánto representan los gastos recurrentes activos,
 * cuánto apartar de cada ingreso y qué cobros caen antes del próximo corte. PURO Y
 * TESTABLE — sin acceso a datos.
 *
 * ## Por qué la ventana va por el DÍA REAL del cobro
 * Cada cobro se ubica por la fecha en que cae (resuelta por [RecurringChargeDay]),
 * mirando el mes del cobro y el siguiente, y entra si cae dentro de
 * [payday, nextPayday).
 *
 * `prestamosMensual` se suma al total mensual antes de aplicar la fracción del
 * ingreso.
 */
object RecurringProvisioningPlan {

    /** Un cobro conocido de la ventana, con el día que cae. */
    data class Charge(val name: String, val amount: Double, val date: LocalDate)

    /**
     * @param monthlyTotal lo que representan TODOS los recurrentes activos al mes.
     * @param proportional lo que corresponde apartar por cada ingreso
     *   (= (total + préstamos) × share).
     * @param dueBeforeNextPayday lo que vence entre el cobro y el próximo corte.
     *   Informativo: si supera `proportional`, el lapso viene cargado.
     * @param chargesAhead cada cobro conocido del lapso, con su día real, ascendente
     *   por fecha.
     * @param prestamosMensual el monto mensual de préstamos incluido en `proportional`.
     */
    data class Plan(
        val monthlyTotal: Double,
        val proportional: Double,
        val dueBeforeNextPayday: Double,
        val chargesAhead: List<Charge>,
        val prestamosMensual: Double,
        /**
         * Montos adicionales a apartar, por nombre. Se suman a `proportional` en
         * [setAside]. Vacío = solo se aparta lo proporcional.
         */
        val otros: Map<String, Double> = emptyMap(),
    ) {
        /** Total a apartar: lo proporcional más los montos de [otros]. */
        val setAside: Double
            get() = proportional + otros.values.sum()

        /** ¿Vence en el lapso más de lo que se aparta proporcionalmente? Solo
         *  informativo. */
        val heavyWindowAhead: Boolean get() = dueBeforeNextPayday > proportional
    }

    /**
     * El plan para el lapso que arranca en [payday] y termina antes de [nextPayday].
     *
     * @param payday el día del cobro que dispara la sugerencia.
     * @param nextPayday el siguiente corte del calendario.
     * @param incomeShare fracción del ingreso a apartar (se acota a [0, 1]).
     */
    fun forPayday(
        recurring: List<RecurringExpense>,
        payday: LocalDate,
        nextPayday: LocalDate,
        incomeShare: Double,
        prestamosMensual: Double = 0.0,
    ): Plan {
        // Inactive recurring expenses are dropped before anything else, so they count toward
        // neither the monthly total nor the charges in the window.
        val active = recurring.filter { it.active }
        // Only the payday's month and the month after are ever looked at. A nextPayday more than a
        // month past payday can miss charges in later months.
        val firstMonth = YearMonth.from(payday)

        // Total mensual equivalente de los recurrentes activos.
        val monthlyTotal = active.sumOf { FrecuenciaDeRecurrente.mensual(it) }

        // Cada cobro conocido de la ventana, con su día real: como mucho uno por
        // recurrente.
        val chargesAhead = active
            .mapNotNull { expense ->
                chargeDateInWindow(expense, firstMonth, from = payday, until = nextPayday)
                    ?.let { Charge(expense.name, expense.amount, it) }
            }
            .sortedBy { it.date }

        // The share is clamped to [0, 1] only when proportional is built. For example, (900 + 100)
        // × 1.5 gives 1000, not 1500. A negative share gives 0.
        return Plan(
            monthlyTotal = monthlyTotal,
            proportional = (monthlyTotal + prestamosMensual) * incomeShare.coerceIn(0.0, 1.0),
            dueBeforeNextPayday = chargesAhead.sumOf { it.amount },
            chargesAhead = chargesAhead,
            prestamosMensual = prestamosMensual,
        )
    }

    /**
     * El primer cobro de [item] que cae dentro de [from, until), mirando el mes de
     * [month] y el siguiente (una ventana que cruza fin de mes toma el cobro del mes
     * de al lado).
     */
    private fun chargeDateInWindow(
        item: RecurringExpense,
        month: YearMonth,
        from: LocalDate,
        until: LocalDate,
    ): LocalDate? {
        // Solo los meses en que el cargo cobra.
        val months = listOf(month, month.plusMonths(1)).filter { FrecuenciaDeRecurrente.cobraEn(item, it) }
        // Months are checked in order, so when both the payday month and the next one fall inside
        // the window, the earlier date wins. This keeps it to at most one charge per expense.
        return months
            .map { RecurringChargeDay.resolvedDate(item, it) }
            .firstOrNull { !it.isBefore(from) && it.isBefore(until) }
    }
}
