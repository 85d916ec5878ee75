package com.zenlara.app.recurring

import com.zenlara.app.data.model.RecurringExpense

/**
 * Cuánto le debes a los servicios recurrentes, según su saldo pendiente. Todo es derivado — nada
 * persiste — así el número siempre sale de los datos.
 *
 * Un saldo pendiente negativo cuenta como cero.
 */
object AtrasoDeServicios {

    /**
     * Lo que debes a todos los servicios ahora: la suma de sus saldos pendientes.
     */
    fun total(recurring: List<RecurringExpense>): Double =
        recurring.sumOf { it.outstandingBalance.coerceAtLeast(0.0) }

    /**
     * Lo que debes si decides no pagar el siguiente cobro.
     *
     * Es el saldo pendiente de hoy más el monto del servicio. Si el saldo es 1000 y el monto 500,
     * no pagar es deber 1500 en total.
     */
    fun alNoPagar(expense: RecurringExpense): Double {
        // A negative balance is clamped here too, so a credit never lowers the amount owed. With a
        // balance of -200 and an amount of 500, skipping the charge owes 500, not 300.
        val atrasado = expense.outstandingBalance.coerceAtLeast(0.0)
        return atrasado + expense.amount
    }
}
