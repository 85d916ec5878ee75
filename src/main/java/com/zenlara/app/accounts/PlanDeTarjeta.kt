package com.zenlara.app.accounts

import com.zenlara.app.data.model.Account
import com.zenlara.app.format.MoneyFormat
import java.time.LocalDate

/**
 * Estrategia de tarjeta de crédito. Pura y testeable.
 *
 * Convenciones:
 *  - [Tarjeta.debe] es la deuda vigente (el saldo de la cuenta con el signo invertido).
 *  - Las cuotas son montos mensuales (positivos), no cuentas: "a qué velocidad saco la deuda".
 *  - Lo propuesto se mide SIEMPRE contra el plan de cuotas vigente, nunca contra pagar el total.
 */
object PlanDeTarjeta {

    /** A partir de este % del límite la tarjeta ya no está en zona tranquila. */
    private const val A_TOPE = 0.90

    /** Tope de meses que recorre la simulación. */
    private const val MAX_MESES = 240

    /** Estado de la tarjeta para decidir el tono y si la estrategia corre. */
    enum class Estado { PAGADA, CON_DEUDA, A_TOPE, SOBREGIRADA }

    /**
     * Lo que el plan sabe de la tarjeta.
     *
     * @param debe      deuda vigente.
     * @param limite    cupo total; null si se desconoce.
     * @param tasaMensual tasa de interés mensual como fracción; 0.0 si se desconoce.
     * @param cargosFijos comisiones fijas que se suman en cada corte; 0.0 si se desconocen.
     * @param castigoSobregiro lo que el banco cobra por pasarte del límite en un corte; 0.0 si no se
     *        conoce, y entonces el cálculo se queda corto.
     * @param diaDeCorte día del mes en que cobran; null si no se conoce (sin el día no hay paso
     *        urgente que ofrecer).
     */
    data class Tarjeta(
        val debe: Double,
        val limite: Double?,
        val tasaMensual: Double,
        val cargosFijos: Double,
        val castigoSobregiro: Double,
        val diaDeCorte: Int?
    )

    /**
     * Pago puntual para salir del sobregiro: NO es la cuota mensual de la estrategia.
     *
     * @param monto   lo que hay que pagar para quedar dentro del límite en el próximo corte.
     * @param antesDe el próximo corte.
     * @param ahorro  el castigo por sobregiro que se evita pagando a tiempo.
     */
    data class PasoUrgente(val monto: Double, val antesDe: LocalDate, val ahorro: Double)

    /** Una simulación completa del plan. [meses] null = no sale en [MAX_MESES]. */
    data class Simulacion(val meses: Int?, val cargos: Double)

    /** Arma la tarjeta desde la cuenta; la tasa de la cuenta viene en %. */
    fun de(account: Account, saldoHoy: Double): Tarjeta = Tarjeta(
        debe = -saldoHoy,
        limite = account.creditLimit,
        tasaMensual = (account.monthlyRate ?: 0.0) / 100.0,
        cargosFijos = account.monthlyFee ?: 0.0,
        castigoSobregiro = account.overlimitFee ?: 0.0,
        diaDeCorte = account.statementDay
    )

    // --- Estado --------------------------------------------------------------------------------

    fun estado(t: Tarjeta): Estado = when {
        t.debe <= 0.005                                              -> Estado.PAGADA
        t.limite != null && t.debe > t.limite + 0.005                -> Estado.SOBREGIRADA
        t.limite != null && t.debe >= t.limite * A_TOPE              -> Estado.A_TOPE
        else                                                         -> Estado.CON_DEUDA
    }

    /** Solo aplica en sobregiro y con límite y día de corte conocidos. */
    fun pasoUrgente(t: Tarjeta, hoy: LocalDate): PasoUrgente? {
        if (estado(t) != Estado.SOBREGIRADA) return null
        val limite = t.limite ?: return null
        // Without a statement day, or with a debt within the limit, there is no urgent payment to
        // offer; the caller gets null.
        val corte = t.diaDeCorte ?: return null
        val cargos = t.debe * t.tasaMensual + t.cargosFijos
        // Saldo al corte = lo que ya debe + cargos de este corte. Hay que bajarlo hasta el límite.
        val monto = t.debe - (limite - cargos)
        return PasoUrgente(monto, proximoCorte(corte, hoy), t.castigoSobregiro)
    }

    /** Próximo corte a partir de hoy. "Hoy es el corte" ya cuenta; en meses cortos se acota el día. */
    fun proximoCorte(dia: Int, hoy: LocalDate): LocalDate {
        // The day is clamped to the month's length: day 31 in February falls on the 28th or 29th;
        // if that date has already passed, next month is used with the same clamp.
        val d = hoy.withDayOfMonth(dia.coerceAtMost(hoy.lengthOfMonth()))
        return if (!d.isBefore(hoy)) d else
            hoy.plusMonths(1).withDayOfMonth(dia.coerceAtMost(hoy.plusMonths(1).lengthOfMonth()))
    }

    // --- Simulación ----------------------------------------------------------------------------

    /**
     * Proyecta la deuda con una cuota fija mensual. Mes a mes se paga la cuota y al saldo que queda
     * se le suman la tasa, los cargos fijos y el castigo por sobregiro si corresponde.
     */
    fun simular(t: Tarjeta, cuotaMensual: Double): Simulacion {
        var saldo = t.debe
        var cargos = 0.0
        for (mes in 1..MAX_MESES) {
            // The last payment is capped at the remaining balance, so the final month never pays
            // more than what is owed.
            val pago = cuotaMensual.coerceAtMost(saldo)
            saldo -= pago
            // The 0.005 margin absorbs floating-point residue; below half a cent the debt counts
            // as paid.
            if (saldo <= 0.005) return Simulacion(mes, cargos)
            // Charges apply only if debt remains after the payment, and they count toward the
            // total reported in the simulation.
            val agregado = cargosDelCorte(t, saldo)
            cargos += agregado
            saldo += agregado
        }
        // With a payment too low to ever finish, it stops at MAX_MESES and returns meses null with
        // the charges accumulated up to there.
        return Simulacion(null, cargos)
    }

    /** Cargos que se suman a un saldo en un corte: la tasa, los fijos y el castigo si se pasa del límite. */
    private fun cargosDelCorte(t: Tarjeta, saldo: Double): Double {
        val base = saldo * t.tasaMensual + t.cargosFijos
        // The overlimit penalty is judged on the balance already including interest and fixed
        // fees, as the bank would see it at the cutoff.
        val exceso = t.limite != null && saldo + base > t.limite + 0.005
        return base + if (exceso) t.castigoSobregiro else 0.0
    }

    /**
     * Cuota mínima (en pasos de 5) que de verdad quita deuda: bajo ella la deuda sube mes a mes.
     * Si ninguna lo logra, es pagar todo, redondeado hacia arriba a múltiplos de 5.
     */
    fun cuotaMinima(t: Tarjeta): Double {
        var cuota = 5.0
        while (cuota < t.debe) {
            val saldo = t.debe - cuota
            // Baja si después del pago y los cargos del corte quedó deuda por debajo de lo que había.
            if (saldo + cargosDelCorte(t, saldo) < t.debe - 0.005) return cuota
            cuota += 5.0
        }
        // If no payment below the debt brings it down, it pays everything; example: debt 123 gives
        // 125.
        return kotlin.math.ceil(t.debe / 5.0) * 5.0
    }

    /**
     * Cuota máxima útil: la deuda más la tasa y los cargos fijos del primer mes, nunca menos que la
     * cuota mínima.
     */
    fun cuotaMaxima(t: Tarjeta): Double {
        // Example: debt 1000, 2% rate and 10 fixed gives 1030, which rounds up to 1030; at 1031 it
        // would be 1035.
        val aportado = t.debe + t.debe * t.tasaMensual + t.cargosFijos
        // Redondea hacia arriba a múltiplos de 5.
        return (kotlin.math.ceil(aportado / 5.0) * 5.0).coerceAtLeast(cuotaMinima(t))
    }

    // --- Impacto de una compra puntual ---------------------------------------------------------

    /**
     * Lo que cuesta sumar UNA compra sin cambiar la cuota: cuántos meses más, y cuánta plata de
     * intereses y cargos se agregan. Con [cuotaMensual] null o no positiva, o si con la compra ya no
     * termina, [mesesDeMas] y [cargosDeMas] son null.
     */
    data class Impacto(
        val mesesDeMas: Int?,
        val cargosDeMas: Double?,
        val yaNoTermina: Boolean,
        val pasaDelLimite: Boolean
    )

    fun impacto(t: Tarjeta, compra: Double, cuotaMensual: Double?): Impacto {
        /**
         * It only warns about crossing the limit if the purchase causes it; if it was already
         * overdrawn, it is not reported again.
         */
        val pasaDelLimite = t.limite != null
            && t.debe + compra > t.limite + 0.005
            && t.debe <= t.limite + 0.005
        /**
         * Without a positive plan there is nothing to compare against: only the limit warning
         * remains.
         */
        if (cuotaMensual == null || cuotaMensual <= 0) {
            return Impacto(null, null, false, pasaDelLimite)
        }
        val base = simular(t, cuotaMensual)
        /**
         * Same payment with the purchase added to the debt; the difference from the base is what
         * the purchase costs.
         */
        val conCompra = simular(t.copy(debe = t.debe + compra), cuotaMensual)
        return if (conCompra.meses == null) {
            // Solo "ya no termina" si sin la compra sí terminaba.
            Impacto(null, null, base.meses != null, pasaDelLimite)
        } else {
            // If the base never finished but the purchase one does, there is no month difference
            // to report: mesesDeMas is null.
            Impacto(
                mesesDeMas = base.meses?.let { conCompra.meses - it },
                cargosDeMas = conCompra.cargos - base.cargos,
                yaNoTermina = false,
                pasaDelLimite = pasaDelLimite
            )
        }
    }

    // --- aviso ---------------------------------------------------------------------------------

    private fun dinero(x: Double): String = "$" + MoneyFormat.full(x)

    /** Texto de advertencia para una compra; null si no hay nada que avisar. */
    fun aviso(t: Tarjeta, compra: Double, cuotaMensual: Double?): String? {
        val imp = impacto(t, compra, cuotaMensual)
        val partes = mutableListOf<String>()

        if (imp.pasaDelLimite) {
            val castigo = t.castigoSobregiro.takeIf { it > 0 }
            // The penalty amount is mentioned only if it is known and positive.
            partes += "Te pasa del límite" + (castigo?.let { " y el banco te cobraría ${dinero(it)} en el corte" } ?: "") + "."
        }

        if (imp.yaNoTermina) {
            // yaNoTermina is only true when cuotaMensual is positive, so the !! does not fail
            // here.
            partes += "Con tu plan de ${dinero(cuotaMensual!!)} al mes ya no terminarías de pagarla: sube la cuota."
        } else if (cuotaMensual != null && (imp.mesesDeMas ?: 0) > 0) {
            val m = imp.mesesDeMas!!
            // Differences under 0.5 are not mentioned so that rounding cents don't show up as a
            // cost.
            val cargos = imp.cargosDeMas?.takeIf { it >= 0.5 }
            partes += "Con tu plan te atrasa $m ${if (m == 1) "mes" else "meses"}" +
                (cargos?.let { " y te cuesta ${dinero(it)} más en intereses y cargos" } ?: "") + "."
        } else if ((imp.cargosDeMas ?: 0.0) >= 0.5) {
            partes += "Con tu plan te cuesta ${dinero(imp.cargosDeMas!!)} más en intereses y cargos."
        }

        // With no parts, it returns null instead of an empty text.
        return partes.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }
}
