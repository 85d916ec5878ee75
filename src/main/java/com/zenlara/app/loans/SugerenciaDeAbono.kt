package com.zenlara.app.loans

import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import java.time.LocalDate
import kotlin.ranges.coerceAtLeast

/**
 * Cuánto meter **a capital** con el excedente de la quincena para
 * acortar el plan del préstamo.
 */
object SugerenciaDeAbono {

    /** Qué fracción del excedente recomendamos meter a capital. */
    private const val PARTE_SEGURA = 0.5

    /**
     * @property monto                Lo que se recomienda meter a capital.
     * @property cuotasQueAcorta      Cuántas cuotas ahorra ese monto,
     *   contra quedarte como hasta ahora.
     * @property interesAhorrado      Intereses que te ahorras, o null si
     *   no se pueden calcular.
     */
    data class Sugerencia(
        val monto: Double,
        val cuotasQueAcorta: Int,
        val interesAhorrado: Double?,
    )

    /**
     * Calcula la sugerencia, o null si no hay nada razonable que decir:
     * ya hay compromiso este mes, no sobra nada, no hay lecturas que
     * permitan proyectar, o el abono no acorta ninguna cuota.
     */
    fun para(
        prestamo: Loan,
        lecturas: List<LoanBalance>,
        excedentePorQuincena: Double,
        hayCompromisoEsteMes: Boolean,
        hoy: LocalDate = LocalDate.now(),
        /**
         * Saldo actual estimado; si viene, se usa en lugar del de la
         * lectura más reciente.
         */
        saldoActual: Double? = null,
    ): Sugerencia? {
        // Si ya hay un compromiso este mes, no se sugiere otro número.
        if (hayCompromisoEsteMes) return null
        /**
         * A zero or negative surplus gives no suggestion, so a negative amount is never offered as
         * a payment.
         */
        if (excedentePorQuincena <= 0.0) return null

        /**
         * This baseline uses the same balance that the reduced projection starts from, so the two
         * installment counts compare like with like.
         */
        val proyeccionOriginal = ProyeccionDePrestamo.de(prestamo, lecturas, hoy, saldoActual)
        if (proyeccionOriginal !is ProyeccionDePrestamo.Proyeccion.Calculada) return null

        /**
         * With a surplus of 2000 per fortnight, the suggested payment is 1000.
         */
        val monto = excedentePorQuincena * PARTE_SEGURA

        // Simulamos el mismo préstamo pero con el saldo ya rebajado por
        // el abono, partiendo del saldo de la lectura más reciente.
        val lecturaMasReciente = lecturas.maxByOrNull { it.asOf } ?: return null
        /**
         * The most recent reading supplies the balance only when no estimate is passed in. Empty
         * readings already returned null above.
         */
        val saldoBase = saldoActual ?: lecturaMasReciente.balance
        /**
         * A payment larger than the balance clamps to 0 instead of projecting a negative balance.
         */
        val saldoConAbono = (saldoBase - monto).coerceAtLeast(0.0)
        val proyeccionConAbono =
            ProyeccionDePrestamo.de(prestamo, lecturas, hoy, saldoConAbono)
                /**
                 * If the reduced balance cannot be projected, there is nothing to compare, so the
                 * result is null.
                 */
                as? ProyeccionDePrestamo.Proyeccion.Calculada ?: return null

        /**
         * For example, 12 remaining installments against 10 with the payment means it shortens the
         * plan by 2.
         */
        val cuotasQueAcorta = proyeccionOriginal.cuotasRestantes - proyeccionConAbono.cuotasRestantes
        /**
         * Zero or negative shortening is not worth suggesting.
         */
        if (cuotasQueAcorta < 1) return null

        // Intereses ahorrados: solo en préstamos con abono a capital y
        // medidos contra la cuota efectiva.
        val interesAhorrado = if (prestamo.abonoMode == "capital") {
            // No effective installment leaves the interest saved as null while the suggestion
            // still stands.
            CuotaEfectiva.de(prestamo, lecturas)?.let { efectiva ->
                val cuota = efectiva.monto
                // Lo que queda por pagar por encima del saldo, con y sin abono.
                val porPagarSinAbonar = proyeccionOriginal.cuotasRestantes * cuota - saldoBase
                val porPagarAbonando = proyeccionConAbono.cuotasRestantes * cuota - saldoConAbono
                (porPagarSinAbonar - porPagarAbonando).takeIf { it > 0 }
            }
        } else null

        return Sugerencia(
            monto = monto,
            cuotasQueAcorta = cuotasQueAcorta,
            interesAhorrado = interesAhorrado,
        )
    }
}
