package com.zenlara.app.loans

import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import com.zenlara.app.data.model.LoanPayment
import java.time.LocalDate

/**
 * Total de los préstamos activos.
 *
 * La regla: un préstamo sin saldo estimado no ENTRA al total y cuenta
 * aparte, en lugar de sumarse como $0.
 */
object TotalDePrestamos {

    data class Total(
        /** Suma de los saldos estimados. $0 si ninguno calculó. */
        val saldo: Double,
        val conSaldo: Int,
        val sinSaldo: Int,
        /** Fecha de fin más lejana entre los préstamos proyectados, o null. */
        val finMasLejano: LocalDate?,
    )

    /**
     * Recorre los préstamos activos y arma el total. Un préstamo sin
     * saldo estimado no se suma; se cuenta en [Total.sinSaldo].
     */
    fun de(
        prestamos: List<Loan>,
        lecturasPorPrestamo: Map<String, List<LoanBalance>>,
        hoy: LocalDate = LocalDate.now(),
        pagosPorPrestamo: Map<String, List<LoanPayment>> = emptyMap(),
    ): Total {
        var saldo = 0.0
        var conSaldo = 0
        var sinSaldo = 0
        var finMasLejano: LocalDate? = null

        /**
         * Only loans with status "active" are counted. Any other status is neither in conSaldo nor
         * in sinSaldo.
         */
        prestamos.filter { it.status == "active" }.forEach { prestamo ->
            val lecturas = prestamo.id?.let { lecturasPorPrestamo[it] } ?: emptyList()
            val estimado = SaldoEstimado.de(lecturas, prestamo.id?.let { pagosPorPrestamo[it] }.orEmpty())
            // Without an estimate, the loan adds nothing to the sum and never reaches the end-date
            // projection.
            if (estimado == null) {
                sinSaldo++
                return@forEach
            }
            saldo += estimado.estimado
            conSaldo++

            (ProyeccionDePrestamo.de(prestamo, lecturas, hoy, estimado.estimado)
                as? ProyeccionDePrestamo.Proyeccion.Calculada)?.let { p ->
                if (finMasLejano == null || p.fechaDeFin.isAfter(finMasLejano)) {
                    finMasLejano = p.fechaDeFin
                }
            }
        }
        /**
         * With no active loans, this returns 0, 0, 0 and a null end date.
         */
        return Total(saldo, conSaldo, sinSaldo, finMasLejano)
    }
}
