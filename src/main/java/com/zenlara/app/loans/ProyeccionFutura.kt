package com.zenlara.app.loans

import java.time.YearMonth
import kotlin.math.sqrt

object ProyeccionFutura {

    /** Meses mínimos con gasto para estimar: con menos no hay con qué estimar. */
    const val MESES_MINIMOS = 3

    /** Dispersión máxima (coeficiente de variación = desviación estándar / media)
     *  del gasto mensual; por encima se considera "muy variable" para estimar. */
    const val DISPERSION_MAXIMA = 0.5

    /** Un mes de la proyección: el fijo mensual más las cuotas comprometidas
     *  en ese mes. */
    data class Mes(val mes: YearMonth, val comprometido: Double)

    /** Un préstamo activo.
     *
     *  [id] identifica el préstamo: solo el objetivo toma el abono extra.
     *  [saldo] = pendiente actual. [tasaAnual] = tasa anual en % o `null` si
     *  desconocida (entonces se recorre sin interés).
     *  [cuota] = cuota vigente: decide cuánto amortiza cada mes y cuándo lo salda.
     *  [abonoACapital] = si los abonos extra van a capital. */
    data class Prestamo(
        val id: String,
        val nombre: String,
        val saldo: Double,
        val tasaAnual: Double?,
        val cuota: Double,
        val abonoACapital: Boolean,
    )

    /** Postura ante los meses con dato recibidos. */
    sealed interface Estimacion {
        /** Menos de [MESES_MINIMOS] meses con gasto ⇒ no hay patrón que leer. */
        data class PocosDatos(val mesesConDatos: Int) : Estimacion

        /** Hay meses suficientes pero el gasto es muy disperso. */
        object MuyVariable : Estimacion

        /** Hay con qué. [ingresoMensual] = promedio de ingreso; [gastoMensual] =
         *  promedio mensual de gasto; [horizonte] = 12 meses con al menos 12 meses
         *  de datos, 6 con menos. */
        data class Estimable(
            val ingresoMensual: Double,
            val gastoMensual: Double,
            val horizonte: Int,
        ) : Estimacion
    }

    /** Recorre el préstamo mes a mes hasta saldarlo (o hasta el tope) sumando
     *  el interés; `null` si la cuota no llega a amortizar. */
    private fun recorrer(p: Prestamo, abonoMensual: Double): Recorrido? {
        // An unknown rate counts as 0 %, so the walk pays off the balance with no interest.
        // Example: balance 1200, rate 12 % ⇒ 0.01 per month, so the first month accrues 12.
        val tasaMensual = (p.tasaAnual ?: 0.0) / 100.0 / 12.0
        val cuota = p.cuota + abonoMensual
        // Cuota nula o que ni cubre el interés del primer mes: no amortiza nunca.
        if (cuota <= 0.0) return null
        // This checks only the first month. If the payment exceeds the opening interest, the
        // balance falls, interest falls with it, and the loan always pays off eventually.
        if (cuota <= p.saldo * tasaMensual) return null

        var saldo = p.saldo
        var interes = 0.0
        var mes = 0
        // The loop also stops at TOPE_DE_MESES, so a payment that barely beats the interest
        // returns 600 months instead of the true payoff month.
        while (saldo > 0.005 && mes < TOPE_DE_MESES) {
            val interesMes = saldo * tasaMensual
            interes += interesMes
            // Each month adds that month's interest and then subtracts the payment, so the final
            // month can overshoot below zero; the 0.005 threshold in the loop treats a sub-cent
            // remainder as paid off.
            saldo = saldo + interesMes - cuota
            mes++
        }
        return Recorrido(meses = mes, interes = interes)
    }

    /** Resultado del comparador ([comparar]). Las líneas cubren todos los
     *  préstamos; el resto de los campos se refiere al préstamo objetivo. */
    data class Comparacion(
        val comoVas: List<Mes>,
        val siAbonas: List<Mes>,
        /** Último mes (saldo en 0) del objetivo en cada línea; `null` si no hay
         *  objetivo o su cuota no amortiza. */
        val finSinAbono: YearMonth?,
        val finConAbono: YearMonth?,
        val cuotasAhorradas: Int,
        /** Interés que ahorras; `null` si el objetivo no abona a capital, no tiene
         *  tasa conocida o el abono no ahorra interés. */
        val interesAhorrado: Double?,
        /** Mes desde el que queda libre la cuota del objetivo ([cuotaLiberada]);
         *  `null` si el abono no ahorra cuotas. */
        val liberaDesde: YearMonth?,
        val cuotaLiberada: Double,
    )

    /** Compara la proyección de TODOS los préstamos "como vas" contra la de esos
     *  mismos préstamos "si abonas" [abonoMensual] al préstamo con id [objetivoId],
     *  ambas desde [desde]. El resto de los préstamos se comporta igual en
     *  las dos líneas. */
    fun comparar(
        desde: YearMonth,
        fijoMensual: Double,
        prestamos: List<Prestamo>,
        objetivoId: String?,
        abonoMensual: Double,
    ): Comparacion {
        // Cada préstamo recorrido DOS veces: una «como vas» y otra «si abonas».
        val sinAbono = prestamos.associate { it.id to recorrer(it, 0.0) }
        val conAbono = prestamos.associate {
            // Only the loan whose id matches objetivoId gets the extra payment. With a null
            // objetivoId, both lines come out the same.
            it.id to recorrer(it, if (it.id == objetivoId) abonoMensual else 0.0)
        }
        // El horizonte cubre el cierre más lejano, entre 12 meses y el tope.
        val horizonte = (sinAbono.values + conAbono.values)
            .maxOfOrNull { it?.meses ?: 0 }
            ?.coerceIn(12, TOPE_DE_MESES) ?: 12

        /**
         * Duplicate ids: associate keeps the last walk per id, while firstOrNull takes the first
         * loan.
         */
        val objetivo = prestamos.firstOrNull { it.id == objetivoId }
        val baseObj = objetivoId?.let { sinAbono[it] }
        val abonoObj = objetivoId?.let { conAbono[it] }

        // Solo cuentan los meses que el abono adelanta el cierre (nunca negativos).
        val cuotasAhorradas =
            if (baseObj != null && abonoObj != null) {
                (baseObj.meses - abonoObj.meses).coerceAtLeast(0)
            } else {
                0
            }

        // Ahorro de interés: solo si el objetivo abona a capital y su tasa se conoce.
        val interesAhorrado =
            if (
                objetivo != null && objetivo.abonoACapital &&
                objetivo.tasaAnual != null && baseObj != null && abonoObj != null
            ) {
                (baseObj.interes - abonoObj.interes).takeIf { it > 0.005 }
            } else {
                null
            }
        // Las dos líneas desde el MISMO mes y horizonte: la diferencia entre ellas es
        // exactamente el abono y lo que adelanta.
        val siAbonas = linea(horizonte, prestamos, desde, fijoMensual, objetivoId, abonoMensual, conAbono, conAbono = true)
        val comoVas = linea(horizonte, prestamos, desde, fijoMensual, objetivoId, abonoMensual, sinAbono, conAbono = false)

        return Comparacion(
            comoVas = comoVas,
            siAbonas = siAbonas,
            finSinAbono = baseObj?.let { desde.plusMonths((it.meses - 1).toLong()) },
            finConAbono = abonoObj?.let { desde.plusMonths((it.meses - 1).toLong()) },
            cuotasAhorradas = cuotasAhorradas,
            interesAhorrado = interesAhorrado,
            // Sin cuotas ahorradas no hay cuota que se libere antes.
            liberaDesde = if (cuotasAhorradas > 0) abonoObj?.let { desde.plusMonths(it.meses.toLong()) } else null,
            cuotaLiberada = objetivo?.cuota ?: 0.0,
        )
    }

    /** Arma una de las dos líneas mes a mes: el fijo más las cuotas de los
     *  préstamos aún vivos; con abono, el objetivo suma además el abono. */
    private fun linea(
        meses: Int,
        prestamos: List<Prestamo>,
        desde: YearMonth,
        fijoMensual: Double,
        objetivoId: String?,
        abonoMensual: Double,
        mapa: Map<String, Recorrido?>,
        conAbono: Boolean,
    ): List<Mes> = (0 until meses).map { indice ->
        val comprometido = prestamos.sumOf { p ->
            val vivo = indice < (mapa[p.id]?.meses ?: Int.MAX_VALUE)
            if (!vivo) 0.0 else p.cuota + if (conAbono && p.id == objetivoId) abonoMensual else 0.0
        }
        Mes(desde.plusMonths(indice.toLong()), fijoMensual + comprometido)
    }

    /** Decisión a partir de los meses recibidos.
     *  Cada par es (ingreso, gasto) de un mes; solo cuentan los meses con gasto. */
    fun estimar(meses: List<Pair<Double, Double>>): Estimacion {
        val conDatos = meses.filter { (_, gasto) -> gasto > 0.0 }
        if (conDatos.size < MESES_MINIMOS) return Estimacion.PocosDatos(conDatos.size)

        val gastos = conDatos.map { (_, gasto) -> gasto }
        val gastoMensual = gastos.average()
        // This guard avoids dividing by a zero mean. The filter already keeps only months with
        // positive expense.
        if (gastoMensual > 0.0) {
            // Population variance, dividing by n rather than n − 1. Example: expenses 100, 100,
            // 400 ⇒ mean 200, deviation ≈141, CV ≈0.71 ⇒ MuyVariable.
            val varianza = gastos.sumOf { (it - gastoMensual) * (it - gastoMensual) } / gastos.size
            if (sqrt(varianza) / gastoMensual > DISPERSION_MAXIMA) return Estimacion.MuyVariable
        }

        // Income is averaged only over months with expense. Months with income but no expense are
        // left out.
        val ingresoMensual = conDatos.map { (ingreso, _) -> ingreso }.average()
        // Example: 11 months with data ⇒ horizon 6; 12 or more ⇒ 12.
        val horizonte = if (conDatos.size >= 12) 12 else 6
        return Estimacion.Estimable(ingresoMensual, gastoMensual, horizonte)
    }

    /** Tope del recorrido de cada préstamo: 50 años. */
    private const val TOPE_DE_MESES = 600

    /** Meses hasta saldar un préstamo y el interés pagado en ellos ([recorrer]). */
    private data class Recorrido(val meses: Int, val interes: Double)
}
