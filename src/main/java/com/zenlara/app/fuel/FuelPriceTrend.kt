package com.zenlara.app.fuel

import java.time.LocalDate

/**
 * Lógica pura de la serie de precios de combustible.
 *
 * Modelo: los precios son REGIMENES, no observaciones de un día. Entre cambios
 * el precio vale lo mismo (no se promedia) y el "antes" no es el registro de
 * ayer sino el último precio de un régimen anterior.
 */
object FuelPriceTrend {

    /** Resultado listo para presentar: dirección, magnitud y variación porcentual. */
    data class Result(
        val current: FuelPricePoint,
        val previous: FuelPricePoint?
    ) {
        /** Cambio por litro respecto al régimen anterior. null si no hay histórico. */
        val delta: Double? = previous?.let { current.pricePerLiter - it.pricePerLiter }

        /**
         * A 0.005 band absorbs rounding noise, so a delta of 0.004 is SAME rather than UP.
         */
        val direction: FuelPriceDirection? = delta?.let {
            when {
                it > 0.005 -> FuelPriceDirection.UP
                it < -0.005 -> FuelPriceDirection.DOWN
                else -> FuelPriceDirection.SAME
            }
        }

        /** Variación porcentual respecto al régimen anterior. null si no hay
         *  anterior o su precio no es positivo. */
        val percent: Double? = previous?.takeIf { it.pricePerLiter > 0 }?.let {
            (current.pricePerLiter - it.pricePerLiter) / it.pricePerLiter * 100.0
        }
    }

    /**
     * Dado el historial de precios, toma el vigente (effectiveOn más reciente)
     * y, si existe, el vigente ANTERIOR a ese, no el registro de ayer.
     * Sin historial no hay tendencia que mostrar.
     *
     * Si varias filas comparten effectiveOn, solo cuenta la última de cada fecha.
     */
    fun of(points: List<FuelPricePoint>): Result? {
        // Un precio por régimen: de los decretos de una misma fecha rige el
        // último cargado.
        val regimenes = points
            .groupBy { it.effectiveOn }
            .map { (_, decretos) -> decretos.last() }
            .sortedBy { it.effectiveOn }
        // Empty history yields null, with no trend to show.
        val actual = regimenes.lastOrNull() ?: return null
        // With a single regime the index is -1 and getOrNull gives null, so delta, direction and
        // percent are all null.
        val anterior = regimenes.getOrNull(regimenes.size - 2)
        return Result(actual, anterior)
    }

    /**
     * Unlike Result, delta here is always present because only adjacent pairs are compared.
     */
    data class Change(val direction: FuelPriceDirection, val delta: Double)

    /** Mapa fecha efectiva → cuánto cambió respecto al régimen anterior.
     *  Solo se incluye cuando el régimen anterior es el que regía justo el día
     *  antes según el calendario. */
    fun changesByDate(points: List<FuelPricePoint>): Map<LocalDate, Change> {
        /**
         * Same deduplication as in of(): groupBy keeps input order, so last() is the last row
         * loaded for each date.
         */
        val regimenes = points
            .groupBy { it.effectiveOn }
            .map { (_, decretos) -> decretos.last() }
            .sortedBy { it.effectiveOn }
        val resultado = mutableMapOf<LocalDate, Change>()
        /**
         * Starts at 1 because the first regime has no predecessor and never gets an entry.
         */
        for (i in 1 until regimenes.size) {
            val anterior = regimenes[i - 1]
            val vigente = regimenes[i]
            // El día anterior debe pertenecer al régimen previo de la lista.
            if (FuelPriceSchedule.currentEffectiveDate(vigente.effectiveOn.minusDays(1))
                != anterior.effectiveOn) continue
            val delta = vigente.pricePerLiter - anterior.pricePerLiter
            val dir = when {
                // Same 0.005 threshold as Result.direction, so both views classify a change alike.
                delta > 0.005 -> FuelPriceDirection.UP
                delta < -0.005 -> FuelPriceDirection.DOWN
                else -> FuelPriceDirection.SAME
            }
            resultado[vigente.effectiveOn] = Change(dir, delta)
        }
        return resultado
    }

    /**
     * Cuánto cambia el gasto mensual con [litersPerMonth] litros al mes si el
     * precio se mueve el delta por litro del resultado:
     *   Δ = litrosPorMes × Δprecio
     */
    fun monthlyImpact(result: Result, litersPerMonth: Double): Double? =
        result.delta?.times(litersPerMonth)
}
