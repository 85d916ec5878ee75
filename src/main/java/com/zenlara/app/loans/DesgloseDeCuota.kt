package com.zenlara.app.loans

import kotlin.math.pow

/**
 * La cuota separada en la letra de la tabla de amortización y el resto
 * (seguro y cargos).
 *
 * Solo se desglosa cuando la tabla estándar explica la cuota exacta o por
 * debajo. Si la tabla queda por encima de la cuota, no se desglosa nada.
 */
object DesgloseDeCuota {
    data class Desglose(
        val letra: Double,
        val seguroYCargos: Double,
    )

    /**
     * null si faltan datos, alguno no es positivo o la tabla no cabe en la
     * cuota: entonces se muestra la cuota sin desglose.
     */
    fun de(
        saldo: Double?,
        cuota: Double?,
        cuotasQueFaltan: Int?,
        tasaAnual: Double?,
    ): Desglose? {
        if (saldo == null || cuota == null || cuotasQueFaltan == null) return null
        if (saldo <= 0 || cuota <= 0 || cuotasQueFaltan <= 0) return null

        /**
         * A missing rate is treated as zero interest, which uses the straight split below instead
         * of failing.
         */
        val i = (tasaAnual ?: 0.0) / 100.0 / 12.0
        // Tabla redondeada a la centésima.
        val tabla = if (i > 0) {
            // Example: balance 1000, 1% monthly, 12 payments remaining gives about 88.85.
            saldo * i / (1 - (1 + i).pow(-cuotasQueFaltan))
        } else {
            saldo / cuotasQueFaltan
        }.let { Math.round(it * 100) / 100.0 }

        // Si la tabla sola ya rebasa la cuota, no se desglosa.
        if (tabla > cuota + 0.01) return null

        /**
         * Within the one-cent tolerance the row can slightly exceed the payment, so both parts are
         * clamped to keep letra ≤ cuota and the remainder ≥ 0.
         */
        return Desglose(letra = tabla.coerceAtMost(cuota), seguroYCargos = (cuota - tabla).coerceAtLeast(0.0))
    }
}
