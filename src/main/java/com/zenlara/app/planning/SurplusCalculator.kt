package com.zenlara.app.planning

import com.zenlara.app.data.model.PaymentSchedule

/**
 * Excedente disponible por pago tras cubrir los recurrentes; nunca baja de cero.
 */
object SurplusCalculator {

    // Con pagos balanceados en 2 quincenas, cada quincena carga la mitad de los recurrentes; el resto no se mueve

    fun compute(
        totalRecurringMonthly: Double,
        avgPaydayIncome: Double,
        schedule: PaymentSchedule?,
    ): Double {
        // A null schedule or any other type charges the full monthly amount on a single payday.
        val recurringPerPayday = when (schedule?.type) {
            "biweekly", "biweekly_weekday" -> totalRecurringMonthly / 2.0
            else -> totalRecurringMonthly
        }
        // Example: income 1000, recurring 2400 biweekly gives 1000 - 1200, clamped to 0.
        return (avgPaydayIncome - recurringPerPayday).coerceAtLeast(0.0)
    }
}
