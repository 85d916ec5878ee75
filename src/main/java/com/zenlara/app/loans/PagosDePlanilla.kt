package com.zenlara.app.loans

import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanPayment
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.payday.PaydayCalculator
import java.time.LocalDate
import java.time.ZoneId

/**
 * Los pagos virtuales de los préstamos descontados por planilla: una
 * deducción por cada payday, con el monto por quincena.
 */
object PagosDePlanilla {
    /**
     * Un pago virtual por cada payday desde tracking_started_on hasta hoy
     * inclusive. Vacío si el préstamo no se descuenta de planilla
     * (payroll_deducted), no tiene id, no tiene payroll_per_payday positivo,
     * no hay calendario o la fecha de inicio falta o no se puede leer.
     *
     * Si hay un override de la cuota menor que la cuota completa, el monto
     * por quincena se reduce en la misma proporción, redondeado a centavos;
     * si no, es el payroll_per_payday completo.
     */
    fun virtuales(
        loan: Loan,
        schedule: PaymentSchedule?,
        hoy: LocalDate = LocalDate.now(),
    ): List<LoanPayment> {
        if (!loan.payrollDeducted) return emptyList()
        val loanId = loan.id ?: return emptyList()
        // Zero or negative per-payday amounts yield no payments, as if it were not a payroll loan.
        val porQuincena = loan.payrollPerPayday?.takeIf { it > 0 } ?: return emptyList()

        // La parte que va al préstamo: proporcional al override si es
        // menor que la cuota completa.
        val montoPorQuincena = when {
            // Example: 300 per payday, payment 600, override 450 gives 225.00. An override equal
            // to or above the full payment keeps the full 300.
            loan.paymentAmount != null && loan.paymentToLoanOverride != null &&
                loan.paymentAmount > 0 && loan.paymentToLoanOverride < loan.paymentAmount ->
                (porQuincena * loan.paymentToLoanOverride / loan.paymentAmount)
                    .let { Math.round(it * 100) / 100.0 }
            else -> porQuincena
        }

        val s = schedule ?: return emptyList()
        val desde = loan.trackingStartedOn ?: return emptyList()
        // An unparseable start date yields an empty list instead of an exception.
        val inicio = runCatching { LocalDate.parse(desde) }.getOrNull() ?: return emptyList()
        val virtuales = mutableListOf<LoanPayment>()
        var fecha = inicio
        while (true) {
            // A null payday ends the loop, so a calendar with no further dates stops here.
            val payDay = PaydayCalculator.nextPayday(s, fecha) ?: break
            // Payday today counts; only strictly later ones stop the loop.
            if (payDay.isAfter(hoy)) break
            // Con skipDecember, los paydays de diciembre no generan deducción.
            if (!(loan.skipDecember && payDay.monthValue == 12)) {
                virtuales += LoanPayment(
                    loanId = loanId,
                    amount = montoPorQuincena,
                    paidAt = payDay.toString(),
                    note = "Descuento de planilla",
                    createdAt = payDay.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime().toString(),
                )
            }
            // Advancing one day past the payday keeps nextPayday from returning the same date,
            // which would loop forever, assuming it returns a date on or after the given one.
            fecha = payDay.plusDays(1)
        }
        return virtuales
    }
}
