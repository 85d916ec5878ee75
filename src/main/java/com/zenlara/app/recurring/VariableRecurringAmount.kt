package com.zenlara.app.recurring

import com.zenlara.app.data.model.RecurringExpense
import java.time.YearMonth

/**
 * Cuánto vale un gasto recurrente en un mes concreto.
 *
 * Los fijos valen siempre su monto base. Si la persona le puso un monto a un mes en
 * específico (porque ese mes le cobraron otra cosa), ese vale. Los variables sin monto en
 * ese mes muestran el promedio de lo que les cobraron en los últimos [AVERAGE_WINDOW_MONTHS]
 * meses — no un número inventado: meses que no tuvieron gasto registrado no cuentan como
 * ceros. Sin historial, vuelven a su monto base.
 */
object VariableRecurringAmount {
    const val AVERAGE_WINDOW_MONTHS = 6

    fun forMonth(
        expense: RecurringExpense,
        recordedByMonth: Map<YearMonth, Double>,
        month: YearMonth,
    ): Double {
        val recorded = recordedByMonth[month]
        // A value recorded for the month wins over everything, for fixed and variable expenses
        // alike.
        if (recorded != null) return recorded
        if (!expense.isVariable) return expense.amount
        // Half-open range: covers the six months before the target month and excludes the month
        // itself. For 2024-07 that is 2024-01 through 2024-06.
        val window = month.minusMonths(AVERAGE_WINDOW_MONTHS.toLong())..<month
        // Only months that actually have a recorded value are averaged; months with no entry are
        // not counted as zero.
        val previous = recordedByMonth.filterKeys { it in window }.values
        // With no history in the window, this falls back to the base amount. For example, recorded
        // values 100 and 200 average to 150.
        return if (previous.isEmpty()) expense.amount else previous.average()
    }

    /** Si el monto que se ve es un estimado (promedio) y no uno capturado para ese mes. */
    fun isEstimate(expense: RecurringExpense, recordedByMonth: Map<YearMonth, Double>, month: YearMonth): Boolean =
        expense.isVariable && month !in recordedByMonth

    /** Pasa la lista de recurrentes por el mismo precio para todos lados donde se listan. */
    fun applyTo(
        recurring: List<RecurringExpense>,
        recordedByExpenseAndMonth: Map<String, Map<YearMonth, Double>>,
        month: YearMonth,
    ): List<RecurringExpense> =
        recurring.map { expense ->
            val recorded = expense.id?.let { recordedByExpenseAndMonth[it] }.orEmpty()
            // An expense without an id gets an empty history, so it shows its base amount or any
            // recorded value is ignored.
            expense.copy(amount = forMonth(expense, recorded, month))
        }
}
