package com.zenlara.app.recurring

import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.home.CategorySpendComparison

import java.time.YearMonth

/**
 * Lectura pura del comportamiento de UN servicio: ¿cuánto va este mes?, ¿cómo se
 * compara con su promedio?
 *
 * Reusa la misma comparación que categorías ([CategorySpendComparison]).
 *
 * El monto del mes llega resuelto (cobrado o estimado por `VariableRecurringAmount`).
 *
 * La serie trae los meses con cargo dentro de los últimos [SERIES_MONTHS] meses,
 * incluido el mes en curso.
 *
 * [payoffPerPayday] delega el cálculo del pago por ingreso en el planificador que
 * recibe.
 */
object ServiceTrend {

    /** Meses que abarca la serie, incluido el mes en curso. */
    const val SERIES_MONTHS = 6

    /** Un mes de la serie con su monto cobrado. */
    data class Point(val month: YearMonth, val amount: Double)

    /** Todo lo que el servicio necesita para su lectura, ya resuelto. */
    data class Trend(
        /** El cargo del mes en curso (cobrado o estimado). */
        val current: Double,
        /** ¿`current` salió del estimado? */
        val currentIsEstimate: Boolean,
        /** Promedio de los meses ANTERIORES con cargo registrado. Sin historial → 0. */
        val average: Double,
        /** El veredicto contra el promedio — la misma regla que categorías. */
        val comparison: CategorySpendComparison.Comparison,
        /** Los meses con cargo de los últimos [SERIES_MONTHS] (incluido el mes en
         *  curso), ascendente. */
        val series: List<Point>,
    ) {
        /** ¿Hay algún mes con cargo en la serie? */
        val hasHistory: Boolean get() = series.isNotEmpty()
    }

    /**
     * La lectura de [expense] para [month].
     *
     * @param recordedByMonth los cargos cobrados, por mes. El promedio toma todos los
     *   meses anteriores a [month]; sin historial, `average` queda en 0.
     */
    fun of(
        expense: RecurringExpense,
        recordedByMonth: Map<YearMonth, Double>,
        month: YearMonth = YearMonth.now(),
    ): Trend {
        val current = VariableRecurringAmount.forMonth(expense, recordedByMonth, month)
        val currentIsEstimate = VariableRecurringAmount.isEstimate(expense, recordedByMonth, month)

        // YearMonth compares chronologically, so this keeps only months strictly before the one
        // being read. The current month's recorded charge never feeds its own average.
        val priors = recordedByMonth.filterKeys { it < month }.values
        // With no earlier months the average is 0, and it is compared against current as-is. A
        // single earlier month of 50 gives an average of 50.
        val average = if (priors.isEmpty()) 0.0 else priors.average()

        // La serie: los meses con cargo de los últimos SERIES_MONTHS, incluido el mes
        // en curso si tiene cargo, ascendente.
        val inWindow = recordedByMonth.filterKeys {
            // The window covers SERIES_MONTHS calendar months ending at month, inclusive on both
            // ends. For March with 6 months, that is October through March. Months with no entry
            // are simply absent, so the series can be shorter or have gaps.
            it >= month.minusMonths((SERIES_MONTHS - 1).toLong()) && it <= month
        }
        // The map's key order is not relied on. Points are sorted by month so the series is always
        // ascending.
        val series = inWindow.map { (m, a) -> Point(m, a) }.sortedBy { it.month }

        return Trend(
            current = current,
            currentIsEstimate = currentIsEstimate,
            average = average,
            comparison = CategorySpendComparison.of(current, average),
            series = series,
        )
    }

    /**
     * El pago sugerido por ingreso para saldar [expense], calculado por [planner] con
     * (saldo pendiente, cuota). La cuota es el promedio de [trend] si hay, o el monto
     * del cargo. Null si no hay saldo pendiente o fecha meta.
     */
    fun payoffPerPayday(
        expense: RecurringExpense,
        trend: Trend,
        planner: (Double, Double) -> Double,
    ): Double? {
        // Both conditions are required. A balance without a target date, or a zero or negative
        // balance, yields null.
        if (expense.outstandingBalance > 0.0 && expense.outstandingTargetDate != null) {
            // A zero average, meaning no earlier history, falls back to the expense's configured
            // amount as the repayment.
            val repayment = if (trend.average > 0.0) trend.average else expense.amount
            return planner(expense.outstandingBalance, repayment)
        }
        return null
    }
}
