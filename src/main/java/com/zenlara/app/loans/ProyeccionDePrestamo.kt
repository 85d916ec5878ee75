package com.zenlara.app.loans

import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import java.time.LocalDate
import kotlin.math.ceil
import kotlin.math.ln

/** Cuándo se liquida un préstamo, según sus lecturas. */
object ProyeccionDePrestamo {

    /** Qué tan firme es el cálculo: lo declara el banco, o lo inferimos. */
    enum class Confianza {
        /** La cuota se dedujo de DOS lecturas. */
        EXACTA,

        /** La cuota es la declarada: la real puede diferir. */
        ESTIMADA,

        /** Se tomó la cuota completa: el resultado puede quedar corto. */
        OPTIMISTA,

        /** Sin tasa no se cuenta el interés: el número de cuotas queda por debajo. */
        SUBESTIMA_SIN_TASA,

        /** Lo declara el banco (el número de cuotas restantes a una fecha de corte). */
        DEL_BANCO,
    }

    sealed interface Proyeccion {
        /** @param fechaDeFin último mes a pagar. */
        data class Calculada(
            val cuotasRestantes: Int,
            val fechaDeFin: LocalDate,
            val confianza: Confianza,
        ) : Proyeccion

        /** La cuota no cubre el interés: nunca se liquida. */
        object NoSeLiquida : Proyeccion

        object SinDatos : Proyeccion
    }

    /**
     * @param saldoOverride el saldo ya envejecido hasta hoy (con [SaldoEstimado]). Sin él, se usa
     * el de la lectura más reciente.
     */
    fun de(
        prestamo: Loan,
        lecturas: List<LoanBalance>,
        hoy: LocalDate = LocalDate.now(),
        saldoOverride: Double? = null,
    ): Proyeccion {
        // String max on asOf matches date order only for ISO dates of equal format.
        val ultima = lecturas.maxByOrNull { it.asOf } ?: return Proyeccion.SinDatos
        val saldo = saldoOverride ?: ultima.balance
        val deAlta = LocalDate.parse(ultima.asOf)

        // A zero or negative balance counts as settled, dated on the latest reading.
        if (saldo <= 0) return Proyeccion.Calculada(0, deAlta, Confianza.EXACTA)

        val tasaAnual = prestamo.annualRate
        val restantes = prestamo.remainingPayments
        val corteDeRestantes = prestamo.remainingAsOf
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

        // El banco declaró las cuotas restantes a una fecha de corte: se descuentan los meses
        // de cobro pasados desde entonces.
        if (tasaAnual == null || tasaAnual <= 0.0) {
            // Bank-declared count is used only without a positive rate; with a rate the
            // amortization formula below takes over.
            if (restantes != null && corteDeRestantes != null) {
                // Counting starts the month after the cutoff and includes the current month, so a
                // cutoff in March with today in May subtracts April and May (two payments), less
                // any skipped December.
                val pagadas = generateSequence(corteDeRestantes.withDayOfMonth(1).plusMonths(1)) { it.plusMonths(1) }
                    .takeWhile { !it.isAfter(hoy) }
                    .count { !prestamo.skipDecember || it.monthValue != 12 }
                return Proyeccion.Calculada(
                    cuotasRestantes = (restantes - pagadas).coerceAtLeast(0),
                    fechaDeFin = terminaEn(hoy.withDayOfMonth(1), (restantes - pagadas).coerceAtLeast(0), prestamo.skipDecember),
                    confianza = Confianza.DEL_BANCO,
                )
            }

            // Sin tasa: reparto lineal del saldo entre la cuota, sin interés.
            val cuota = CuotaEfectiva.de(prestamo, lecturas) ?: return Proyeccion.SinDatos
            // Rounded up: a balance of 1000 with a payment of 300 gives 4 payments.
            val cuotas = ceil(saldo / cuota.monto).toInt()
            return Proyeccion.Calculada(cuotas, terminaEn(deAlta, cuotas, prestamo.skipDecember), Confianza.SUBESTIMA_SIN_TASA)
        }

        val cuota = CuotaEfectiva.de(prestamo, lecturas) ?: return Proyeccion.SinDatos
        // Annual rate is a percentage: 12 gives 0.01 per month.
        val tasaMensual = tasaAnual / 100.0 / 12.0
        // If the payment does not exceed the month's interest the balance never falls, and the log
        // below would be undefined.
        if (cuota.monto <= saldo * tasaMensual) return Proyeccion.NoSeLiquida

        // n = -ln(1 - r·S/C) / ln(1+r), con interés mensual.
        val cuotas = ceil(-ln(1 - tasaMensual * saldo / cuota.monto) / ln(1 + tasaMensual)).toInt()

        // Confidence follows where the payment came from, not the rate.
        val confianza = when (cuota.fuente) {
            CuotaEfectiva.Fuente.DOS_LECTURAS -> Confianza.EXACTA
            CuotaEfectiva.Fuente.DECLARADA -> Confianza.ESTIMADA
            CuotaEfectiva.Fuente.CUOTA_COMPLETA -> Confianza.OPTIMISTA
        }
        return Proyeccion.Calculada(cuotas, terminaEn(deAlta, cuotas, prestamo.skipDecember), confianza)
    }

    /**
     * Con [sinDiciembre], diciembre no cuenta como cuota: la fecha de fin avanza un mes extra
     * por cada diciembre de por medio.
     */
    internal fun terminaEn(desde: LocalDate, n: Int, sinDiciembre: Boolean): LocalDate {
        if (!sinDiciembre) return desde.plusMonths(n.toLong())
        var fecha = desde
        var restantes = n
        // Each December is stepped over without using up a payment, so 2 payments from November
        // end in February.
        while (restantes > 0) {
            fecha = fecha.plusMonths(1)
            if (fecha.monthValue != 12) restantes--
        }
        return fecha
    }
}
