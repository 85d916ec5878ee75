package com.zenlara.app.loans

import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.RecurringExpense

/**
 * La suma mensual de las cuotas de los préstamos activos que no se
 * descuentan por planilla.
 *
 * Un préstamo cuya cuota ya está cubierta por un gasto recurrente activo
 * (su recurringExpenseId apunta a uno de `recurrentesActivos`) no se suma
 * aquí, para no contarlo dos veces.
 */
object CompromisoDePrestamos {
    fun mensual(
        loans: List<Loan>,
        recurrentesActivos: List<RecurringExpense>,
    ): Double {
        // Recurring expenses without an id are dropped here, so a loan can only be excluded by
        // matching an id that actually exists among the active ones.
        val cotizados = recurrentesActivos.mapNotNull { it.id }.toSet()
        // Empty lists give 0.0, and a missing paymentAmount counts as zero rather than failing.
        return loans
            .filter { it.status == "active" }
            .filter { !it.payrollDeducted }
            .filter { l ->
                // No contar dos veces: si un gasto recurrente activo ya
                // cubre este préstamo, su cuota se cuenta allí.
                l.recurringExpenseId == null || l.recurringExpenseId !in cotizados
            }
            .sumOf { it.paymentAmount ?: 0.0 }
    }
}
