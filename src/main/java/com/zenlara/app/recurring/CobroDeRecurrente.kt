package com.zenlara.app.recurring

import com.zenlara.app.data.model.RecurringExpense
import java.text.Normalizer
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * Empata un gasto importado con el servicio recurrente que lo está cobrando — o no.
 *
 * El concepto escrito por el banco casi nunca es el nombre del servicio: "NETFLIX.COM*4521"
 * cobra "Netflix". Por eso el empate usa la palabra guardada en matchKeyword si la hay, y si no,
 * las palabras del nombre del servicio.
 *
 * Un servicio de monto fijo solo empata si lo que entró es casi lo mismo; los variables
 * toleran más diferencia.
 */
object CobroDeRecurrente {

    /** El servicio que empató y, si empató por su nombre, la palabra que lo hizo empatar. */
    data class Coincidencia(
        val recurrente: RecurringExpense,
        /**
         * La palabra del nombre del servicio que aparece en el concepto, para recordarla al
         * confirmar. Es null cuando el empate salió de la palabra ya guardada (matchKeyword).
         */
        val palabraNueva: String?,
    )

    /** Días de distancia que se toleran entre el cobro y el día de cobro esperado. */
    const val DIAS_DE_MARGEN = 3

    /** Tolerancia relativa de monto para los servicios fijos. */
    const val TOLERANCIA_FIJO = 0.10

    /** Tolerancia relativa de monto para los servicios variables y los de cobro partido. */
    const val TOLERANCIA_VARIABLE = 0.35

    /**
     * El servicio que está cobrando este gasto, o null. `montoEsperado` da, por id, el monto
     * contra el que se compara en lugar del monto del servicio; `yaCobrados` son los ids de los
     * servicios que ya cobraron este mes.
     */
    fun buscar(
        monto: Double,
        esGasto: Boolean,
        comercio: String?,
        fecha: LocalDate,
        recurrentes: List<RecurringExpense>,
        montoEsperado: Map<String, Double> = emptyMap(),
        yaCobrados: Set<String> = emptySet(),
        partes: PaydaySlotShares.Shares = PaydaySlotShares.EVEN,
    ): Coincidencia? {
        // A non-expense, a zero or negative amount, or a missing merchant never matches. A
        // merchant that is blank after normalizing does not match either.
        if (!esGasto || monto <= 0.0 || comercio == null) return null
        val texto = normalizar(comercio).takeIf { it.isNotBlank() } ?: return null
        val mesActual = YearMonth.from(fecha)
        return recurrentes
            .asSequence()
            .filter { it.active && it.id != null }
            // Un servicio con fecha que ya cobró este mes se salta, salvo los de cobro partido,
            // que pueden tener más de un cargo en el mismo mes.
            .filter {
                // Services without a date are never skipped for having already charged, so they
                // can match more than once a month.
                !FrecuenciaDeRecurrente.tieneFecha(it) ||
                    it.id !in yaCobrados ||
                    PartesDeRecurrente.esPartido(it)
            }
            .mapNotNull { recurrente ->
                val (matchea, palabra) = palabraQueCoincide(recurrente, texto)
                if (!matchea) return@mapNotNull null
                val distancia: Double = if (PartesDeRecurrente.esPartido(recurrente)) {
                    // Servicio de cobro partido: se compara contra el más cercano de sus cargos
                    // del mes previo, actual y siguiente, que debe estar a tres días o menos.
                    val cargos = listOf(mesActual.minusMonths(1), mesActual, mesActual.plusMonths(1))
                        .flatMap { PartesDeRecurrente.delMes(recurrente, it, partes) }
                    val cercano = cargos.minByOrNull {
                        kotlin.math.abs(ChronoUnit.DAYS.between(it.fecha, fecha))
                    } ?: return@mapNotNull null
                    // The three days are written literally here rather than taken from
                    // DIAS_DE_MARGEN, so changing the constant does not change this check.
                    if (kotlin.math.abs(ChronoUnit.DAYS.between(cercano.fecha, fecha)) > 3) {
                        return@mapNotNull null
                    }
                    // The split-charge branch always uses the variable tolerance, even for fixed
                    // services, and compares against the charge's own amount, not montoEsperado.
                    // The extra 0.01 absorbs rounding, so an expected amount of 0 still accepts a
                    // payment of 0.01.
                    if (kotlin.math.abs(monto - cercano.monto) > cercano.monto * TOLERANCIA_VARIABLE + 0.01) {
                        return@mapNotNull null
                    }
                    kotlin.math.abs(monto - cercano.monto)
                } else {
                    val esperado = montoEsperado[recurrente.id] ?: recurrente.amount
                    val tolerancia = if (recurrente.isVariable) TOLERANCIA_VARIABLE else TOLERANCIA_FIJO
                    // With an expected amount of 500 on a fixed service, anything from 449.99 to
                    // 550.01 passes; on a variable one, from 324.99 to 675.01.
                    if (kotlin.math.abs(monto - esperado) > esperado * tolerancia + 0.01) {
                        return@mapNotNull null
                    }
                    // Para los servicios con fecha se valida también el día: el cobro debe caer
                    // cerca del día de cobro de alguno de los meses previo, actual o siguiente
                    // en que el servicio cobra.
                    if (FrecuenciaDeRecurrente.tieneFecha(recurrente)) {
                        // The months are filtered with cobraEn, so a service that does not charge
                        // every month is only checked against the dates it really bills. If none
                        // of the three months qualifies, only the late-payment rule can accept the
                        // payment.
                        val candidatos = listOf(
                            mesActual.minusMonths(1),
                            mesActual,
                            mesActual.plusMonths(1),
                        ).filter { FrecuenciaDeRecurrente.cobraEn(recurrente, it) }
                        val dentroDeMargen = candidatos.any {
                            kotlin.math.abs(
                                ChronoUnit.DAYS.between(RecurringChargeDay.resolvedDate(recurrente, it), fecha),
                            ) <= DIAS_DE_MARGEN
                        }
                        // Un cobro posterior al día de cobro de este mes también cuenta, aunque
                        // quede fuera del margen.
                        val retraso = dentroDeMargen ||
                            (FrecuenciaDeRecurrente.cobraEn(recurrente, mesActual) &&
                                fecha.isAfter(RecurringChargeDay.resolvedDate(recurrente, mesActual)))
                        // A payment before this month's charge date but more than three days early
                        // is rejected. Any payment after that date passes, with no upper bound.
                        if (!retraso) return@mapNotNull null
                    }
                    kotlin.math.abs(monto - esperado)
                }
                // The distance is the amount difference. When several services match, the one
                // whose expected amount is closest to the payment wins, whatever the date.
                Triple(recurrente, palabra, distancia)
            }
            .minByOrNull { it.third }
            ?.let { Coincidencia(it.first, it.second) }
    }

    /** Mayúsculas sin acentos ni otras marcas diacríticas. */
    fun normalizar(texto: String): String =
        Normalizer.normalize(texto, Normalizer.Form.NFD)
            .replace("\\p{M}".toRegex(), "")
            .uppercase()

    /**
     * @return si el servicio empata con el concepto normalizado y, si empata por una palabra de
     * su nombre, cuál era la palabra (para, al confirmar, recordarla).
     */
    private fun palabraQueCoincide(r: RecurringExpense, comercio: String): Pair<Boolean, String?> {
        val guardada = r.matchKeyword?.takeIf { it.isNotBlank() }
        return if (guardada != null) {
            // The saved word is normalized like the merchant text, so accents and letter case do
            // not prevent a match.
            comercio.contains(normalizar(guardada).trim()) to null
        } else {
            // Only words of four or more letters or digits count, so short words like "TV" never
            // match. The first such word found in the merchant text wins.
            val palabra = normalizar(r.name)
                .split(Regex("[^A-Z0-9]+"))
                .filter { it.length >= 4 }
                .firstOrNull { comercio.contains(it) }
            (palabra != null) to palabra
        }
    }
}
