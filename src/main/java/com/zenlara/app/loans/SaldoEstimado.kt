package com.zenlara.app.loans

import com.zenlara.app.data.model.LoanBalance
import com.zenlara.app.data.model.LoanPayment
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.ranges.coerceAtLeast

/**
 * Estima el saldo actual de un préstamo combinando la última lectura de saldo del extracto con los
 * pagos ocurridos después de esa lectura.
 */
object SaldoEstimado {

    /**
     * @param lecturas lecturas del préstamo.
     * @param pagos pagos del préstamo, en cualquier orden.
     */
    fun de(
        lecturas: List<LoanBalance>,
        pagos: List<LoanPayment>,
    ): Saldo? {
        // Ties on asOf fall back to createdAt; a missing createdAt sorts first so it loses the
        // tie.
        val lectura = lecturas.maxWithOrNull(
            compareBy({ it.asOf }, { it.createdAt ?: "" })
        ) ?: return null

        // Descuenta los pagos posteriores a la lectura (por created_at si hay, si no por paid_at).
        val delta = pagos.filter { p ->
            val creadoP = p.createdAt
            val creadoL = lectura.createdAt
            when {
                // Insertion timestamps are compared when both exist, so a payment recorded the
                // same day as the reading still counts only if entered after it.
                creadoP != null && creadoL != null -> instante(creadoP) > instante(creadoL)
                else -> p.paidAt > lectura.asOf
            }
        }.sumOf { it.amount }

        return Saldo(lectura, delta)
    }

    /**
     * A space between date and time is turned into T so database-style timestamps parse; an offset
     * is still required.
     */
    private fun instante(t: String): Instant =
        OffsetDateTime.parse(t.replace(" ", "T")).toInstant()

    data class Saldo(
        val lectura: LoanBalance,
        val pagadoDesde: Double,
    ) {
        /** Saldo estimado (nunca negativo). */
        val estimado: Double
            get() = (lectura.balance - pagadoDesde).coerceAtLeast(0.0)
    }
}
