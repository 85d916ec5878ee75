package com.zenlara.app.loans

import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import com.zenlara.app.data.model.LoanPayment
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.pow

/**
 * Deduce cómo aplicó el banco un abono: CAPITAL si la mayor parte del abono
 * bajó el saldo, CUOTAS si casi nada fue a capital, y NO_SE_SABE si faltan
 * datos o el resultado queda entre ambos umbrales.
 */
object ModoDelBanco {
    enum class Modo { CAPITAL, CUOTAS, NO_SE_SABE }

    private const val UMBRAL_CAPITAL = 0.80 // al menos el 80% del abono se fue al capital
    private const val UMBRAL_CUOTAS = 0.20 // a lo sumo el 20% del abono se fue al capital

    /**
     * Lo que efectivamente abonó a capital un abono de estos, deducido de
     * dos snapshots (el último no posterior al abono y el primero
     * posterior): el saldo esperado partiendo del saldo anterior
     * (capitalizando los intereses y descontando una mensualidad por cada
     * mes) menos el saldo real que marcó el siguiente.
     */
    fun deducir(
        prestamo: Loan,
        abono: LoanPayment,
        lecturas: List<LoanBalance>,
    ): Modo {
        val tasaAnual = prestamo.annualRate ?: return Modo.NO_SE_SABE
        if (tasaAnual <= 0) return Modo.NO_SE_SABE
        // Empty readings force the declared or full payment, so the expected balance does not
        // depend on the same snapshots being judged.
        val cuota = CuotaEfectiva.de(prestamo, emptyList())?.monto ?: return Modo.NO_SE_SABE
        val fechaAbono = LocalDate.parse(abono.paidAt)
        val ordenadas = lecturas.sortedBy { it.asOf }
        // A snapshot dated on the payment day counts as before it.
        val ultimaAntes = ordenadas.lastOrNull { !LocalDate.parse(it.asOf).isAfter(fechaAbono) }
            ?: return Modo.NO_SE_SABE
        val primeraDespues = ordenadas.firstOrNull { LocalDate.parse(it.asOf).isAfter(fechaAbono) }
            ?: return Modo.NO_SE_SABE

        val meses = ChronoUnit.MONTHS.between(
            LocalDate.parse(ultimaAntes.asOf).withDayOfMonth(1),
            LocalDate.parse(primeraDespues.asOf).withDayOfMonth(1),
        ).toInt()
        if (meses <= 0) return Modo.NO_SE_SABE

        val i = tasaAnual / 100.0 / 12.0
        val factor = (1 + i).pow(meses)
        // Future value of the earlier balance minus an annuity of one payment per month. Example:
        // 1000 at 1% over 1 month with payment 100 gives 910.
        val saldoSinAbono = ultimaAntes.balance * factor - cuota * ((factor - 1) / i)
        val aCapital = saldoSinAbono - primeraDespues.balance

        return when {
            // Checked first, so with a zero or negative amount both thresholds are met and CAPITAL
            // wins.
            aCapital >= abono.amount * UMBRAL_CAPITAL -> Modo.CAPITAL
            aCapital <= abono.amount * UMBRAL_CUOTAS -> Modo.CUOTAS
            else -> Modo.NO_SE_SABE
        }
    }
}
