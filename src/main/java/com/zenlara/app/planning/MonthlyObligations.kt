package com.zenlara.app.planning

import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.loans.CompromisoDePrestamos
import com.zenlara.app.recurring.FrecuenciaDeRecurrente
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * Calculadora pura (sin Android, sin base de datos): cuánto del ingreso promedio ya está
 * comprometido en obligaciones cada mes, y cuánto queda realmente libre.
 */
object MonthlyObligations {
    /**
     * Meses en los que se reparte el remanente de una deuda sin vencimiento, según su prioridad:
     * "alta" 3 meses, "baja" 12 meses, cualquier otra 6 meses.
     */
    fun horizonMonths(priority: String): Long = when (priority) {
        "alta" -> 3L
        "baja" -> 12L
        else -> 6L
    }

    /**
     * Parte mensual de un pendiente con plazo: se reparte desde el mes de HOY hasta el mes del
     * vencimiento (incluidos ambos extremos), con un mínimo de un mes.
     */
    fun monthlyShare(remaining: Double, dueDate: LocalDate, today: LocalDate): Double {
        if (remaining <= 0.0) return 0.0
        // Both ends count. A due date in the current month gives 1, and next month gives 2. A past
        // due date gives zero or less, which the floor of 1 turns into "all due this month".
        val monthsLeft = ChronoUnit.MONTHS.between(YearMonth.from(today), YearMonth.from(dueDate)) + 1L
        return remaining / monthsLeft.coerceAtLeast(1L)
    }

    /**
     * Parte mensual de una deuda, usando la MISMA regla que [of]:
     * con vencimiento se reparte ese plazo; sin vencimiento se usa el horizonte por prioridad.
     */
    fun monthlyShareFor(debt: InformalDebt, paid: Double, today: LocalDate = LocalDate.now()): Double {
        // Overpayment is clamped so a debt paid beyond its amount adds 0, never a negative share.
        val remaining = (debt.amount - paid).coerceAtLeast(0.0)
        // An unreadable due date is treated as no due date, so the priority horizon applies.
        val due = debt.dueDate?.let { parseDate(it) }
        return if (due != null) {
            monthlyShare(remaining, due, today)
        } else {
            // The horizon is always 3, 6 or 12, so this never divides by zero. Example: 1200
            // remaining at "baja" gives 100 per month.
            remaining / horizonMonths(debt.priority)
        }
    }

    /** Desglose de compromisos mensuales. [loans] es un rubro APARTE — los préstamos NO se
     *  mezclan con [recurring]. */
    data class Breakdown(
        val recurring: Double,
        val debts: Double,
        val datedGoals: Double,
        val loans: Double = 0.0,
    ) {
        val total: Double get() = recurring + debts + datedGoals + loans
    }

    /** Compromisos mensuales: recurrentes activos, deudas pendientes que debo (con vencimiento se
     *  reparten hasta él; sin vencimiento según su prioridad) y metas repartidas hasta su fecha
     *  (si la fecha no se puede leer, todo cae en el mes actual). No entran deudas por cobrar.
     *  Los `loans` se cuentan aparte con su fórmula propia ([CompromisoDePrestamos]). */
    fun of(
        recurring: List<RecurringExpense>,
        debts: List<InformalDebt>,
        paidByDebtId: Map<String, Double>,
        goals: List<SavingsGoal>,
        contributedByGoalId: Map<String, Double>,
        today: LocalDate = LocalDate.now(),
        loans: List<Loan> = emptyList(),
    ): Breakdown {
        val activeRecurring = recurring.filter { it.active }
        val recurringMonthly = activeRecurring.sumOf { FrecuenciaDeRecurrente.mensual(it) }
        // Loans receive the active recurring list, so the inactive ones are already excluded there
        // too.
        val loansMonthly = CompromisoDePrestamos.mensual(loans, activeRecurring)

        val owedBy = debts.filter { it.direction == "owed_by_me" && it.status == "pending" }
        val debtsMonthly = owedBy.sumOf { debt ->
            monthlyShareFor(debt, debt.id?.let { id -> paidByDebtId[id] } ?: 0.0, today)
        }

        val datedGoals = goals.sumOf { g ->
            val contributed = g.id?.let { id -> contributedByGoalId[id] } ?: 0.0
            val remaining = (g.targetAmount - contributed).coerceAtLeast(0.0)
            // An unreadable target date falls back to today, so the whole remainder lands in the
            // current month.
            val due = parseDate(g.targetDate) ?: today
            monthlyShare(remaining, due, today)
        }
        return Breakdown(recurringMonthly, debtsMonthly, datedGoals, loansMonthly)
    }

    /** Dinero realmente libre: el promedio de ingreso real menos lo ya comprometido (no negativo). */
    fun disposable(averageIncome: Double, obligations: Double): Double =
        (averageIncome - obligations).coerceAtLeast(0.0)

    /** % del ingreso real que queda libre. Sin base de ingreso, devuelve 0 (no divide). */
    fun achievablePercent(averageIncome: Double, obligations: Double): Double {
        // Zero or negative income returns 0 before the division.
        if (averageIncome <= 0.0) return 0.0
        return disposable(averageIncome, obligations) / averageIncome * 100.0
    }

    private fun parseDate(value: String): LocalDate? =
        try {
            LocalDate.parse(value)
        } catch (_: Exception) {
            null
        }
}
