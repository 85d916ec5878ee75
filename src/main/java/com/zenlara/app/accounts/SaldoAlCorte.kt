package com.zenlara.app.accounts

import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.min

/**
 * "Statement Close and Balance" — el saldo que DEBÍAS al CORTE y si ya lo pagaste.
 * Pura: recibe fechas/números, no Context ni Room.
 *
 * Convención de signo: gasto < 0, ingreso > 0. El saldo al corte se calcula como
 * saldo inicial + suma de movimientos con fecha <= corte. "Debía al corte" =
 * la deuda (-ese saldo) si es positiva, 0 si tenías saldo a favor. Lo "ya pagado
 * desde el corte" es el credit (>0) de los movimientos posteriores al corte.
 */
object SaldoAlCorte {

    /**
     * Built only by `de`; the class itself does not check that the amounts are non-negative.
     */
    data class Estado(
        val fechaCorte: LocalDate,
        val fechaPago: LocalDate,
        /** Deuda exigida al corte (>= 0; si terminaste con saldo a favor, es 0). */
        val debiaAlCorte: Double,
        /** Crédito (cobros/pagos) aplicado SOLO después del corte. */
        val pagadoDesde: Double,
    ) {
        /**
         * Never negative: if the credit since the close exceeds the debt, e.g. 1500 owed and 1800
         * paid, nothing is missing.
         */
        val falta: Double get() = (debiaAlCorte - pagadoDesde).coerceAtLeast(0.0)
    }

    /** Fecha de corte vigente a `hoy`: el más reciente <= hoy (clamp a fin de mes). */
    fun ultimoCorte(diaDeCorte: Int, hoy: LocalDate): LocalDate {
        // A close day past the month's end clamps, e.g. day 31 in February 2024 gives Feb 29.
        val enMes = enMes(YearMonth.from(hoy), diaDeCorte)
        // Inclusive: with close day 18, today Mar 18 gives Mar 18, while Mar 10 gives Feb 18.
        return if (!enMes.isAfter(hoy)) enMes else enMes(YearMonth.from(hoy).minusMonths(1), diaDeCorte)
    }

    /** Fecha de pago dentro del ciclo del corte dado: la PRIMERA vez que lo golpeas
     *  (> corte). Si paga antes del corte (día de pago < día de corte), salta al mes
     *  siguiente — no hay "este mes" que ya pasó. P.ej. corte 18, pago 8 → el 8 del mes
     *  siguiente al corte. */
    fun pagoDelCorte(corte: LocalDate, diaDePago: Int): LocalDate {
        val enElMes = enMes(YearMonth.from(corte), diaDePago)
        // Strictly after the close, e.g. close Feb 18 with pay day 8 gives Mar 8; a pay day equal
        // to the close day also moves to the next month.
        return if (enElMes.isAfter(corte)) enElMes else enMes(YearMonth.from(corte).plusMonths(1), diaDePago)
    }

    /**
     * Estado al corte vigente a `hoy`, o null si la cuenta no tiene días de
     * corte+pago completos. `movimientos` = (fecha, montoSignado).
     */
    fun de(
        saldoInicial: Double,
        movimientos: List<Pair<LocalDate, Double>>,
        diaDeCorte: Int?,
        diaDePago: Int?,
        hoy: LocalDate,
    ): Estado? {
        // Both days are required; one on its own gives no state.
        if (diaDeCorte == null || diaDePago == null) return null
        val corte = ultimoCorte(diaDeCorte, hoy)
        // Movements dated on the close day itself count toward the balance at the close.
        val saldoAlCorte = saldoInicial + movimientos.filter { !it.first.isAfter(corte) }.sumOf { it.second }
        // A balance of -1500 means 1500 owed; a balance of +200 means 0 owed.
        val debia = (-saldoAlCorte).coerceAtLeast(0.0)
        // Only credits after the close count; expenses after it are ignored, so they neither
        // reduce nor add to what is paid.
        val pagado = movimientos.filter { it.first.isAfter(corte) && it.second > 0 }.sumOf { it.second }
        return Estado(
            fechaCorte = corte,
            fechaPago = pagoDelCorte(corte, diaDePago),
            debiaAlCorte = debia,
            pagadoDesde = pagado,
        )
    }

    private fun enMes(mes: YearMonth, dia: Int): LocalDate =
        mes.atDay(min(dia, mes.lengthOfMonth()))
}
