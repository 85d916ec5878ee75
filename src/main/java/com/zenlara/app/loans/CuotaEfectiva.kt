package com.zenlara.app.loans

import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.pow

/**
 * La cuota mensual que realmente se abona al préstamo, con su origen.
 *
 * Si hay dos lecturas del saldo y una tasa positiva, la cuota se deriva de
 * ellas: es la cuota que hace cuadrar la caída del saldo. Si no, se usa la
 * cuota declarada para el préstamo y, en último caso, la cuota completa.
 */
object CuotaEfectiva {
    /** De dónde salió la cifra. */
    enum class Fuente { DOS_LECTURAS, DECLARADA, CUOTA_COMPLETA }

    data class Resultado(val monto: Double, val fuente: Fuente)

    /**
     * La cuota efectiva del préstamo, o null si no hay nada sobre qué
     * apoyarse.
     *
     * Orden de preferencia: lecturas del saldo, override declarado,
     * cuota completa.
     */
    fun de(prestamo: Loan, lecturas: List<LoanBalance>): Resultado? {
        /**
         * The first source that yields a value wins, so a declared override is never used while
         * two readings give a positive payment.
         */
        derivarDeLecturas(prestamo, lecturas)?.let { return Resultado(it, Fuente.DOS_LECTURAS) }
        prestamo.paymentToLoanOverride?.let { return Resultado(it, Fuente.DECLARADA) }
        prestamo.paymentAmount?.let { return Resultado(it, Fuente.CUOTA_COMPLETA) }
        return null
    }

    /**
     * La letra mensual de cálculo exacto que explica la caída del saldo
     * entre las dos lecturas más recientes:
     * P = (S1 · (1+i)^k − S2) · i / ((1+i)^k − 1)
     */
    private fun derivarDeLecturas(prestamo: Loan, lecturas: List<LoanBalance>): Double? {
        // Without a positive rate the formula divides by zero (factor − 1 = 0), so it falls back
        // to the declared payment.
        val tasaAnual = prestamo.annualRate ?: return null
        if (tasaAnual <= 0) return null // sin interés la fórmula no aplica
        val ordenadas = lecturas.sortedBy { it.asOf }
        if (ordenadas.size < 2) return null
        val desde = ordenadas[ordenadas.size - 2]
        val hasta = ordenadas.last()
        // Months are counted between first-of-month dates, so readings on Jan 31 and Feb 1 count
        // as one month and two readings in the same month give zero.
        val meses = ChronoUnit.MONTHS.between(
            LocalDate.parse(desde.asOf).withDayOfMonth(1),
            LocalDate.parse(hasta.asOf).withDayOfMonth(1),
        ).toInt()
        if (meses <= 0) return null

        val tasaMensual = tasaAnual / 100.0 / 12.0
        val factor = (1 + tasaMensual).pow(meses)
        // Example: balance 10000 at 1% monthly over 1 month to 9900 gives (10100 − 9900)·0.01/0.01
        // = 200.
        val cuota = (desde.balance * factor - hasta.balance) * tasaMensual / (factor - 1)
        // A balance that rose or stayed flat gives zero or a negative result, which is rejected as
        // not derivable.
        return if (cuota > 0) cuota else null
    }
}
