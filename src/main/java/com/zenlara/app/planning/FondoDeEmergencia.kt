package com.zenlara.app.planning

/**
 * Calculadora del "fondo de emergencia". NO es una meta de ahorro: es un indicador de liquidez
 * ("¿cuántos meses de gasto tienes cubiertos?").
 *
 * El colchón se mide contra el promedio real de los gastos esenciales de los meses recientes
 * (o del gasto total si no hay datos esenciales).
 *
 * **Ratio (liquidez, meses cubiertos):**
 * - `< 1.0x` → Frágil
 * - `1.0x–3.0x` → Empezando
 * - `3.0x–6.0x` → Sano
 * - `> 6.0x` → Sólido (colchón robusto)
 *
 * Función pura — sin acceso a BD, sin estado.
 */
object FondoDeEmergencia {
    enum class Nivel { FRAGIL, EMPEZANDO, SANO, SOLIDO }

    data class Resultado(
        /** Meses cubiertos: liquidez disponible / promedio de gasto mensual. */
        val meses: Double,
        /** Promedio del gasto mensual usado como base del cálculo. */
        val gastoMensual: Double,
        /** `true` si no hubo gasto esencial utilizable y se usó el gasto total como
         *  aproximación. */
        val usaTodoElGasto: Boolean,
        val nivel: Nivel
    )

    /** Meses que se promedian para el colchón. */
    const val MESES_PARA_PROMEDIAR: Int = 3

    // Promedio de los últimos meses con gasto positivo; null si no hay ninguno.
    private fun promedioUltimos(montosPorMes: List<Double>): Double? {
        // Zero and negative months are dropped before taking the last three, so a month with no
        // spending never pulls the average down. Example: [500, 0, 300, 400, 0] keeps [500, 300,
        // 400] and averages 400.
        val ultimos = montosPorMes.filter { it > 0 }.takeLast(MESES_PARA_PROMEDIAR)
        return if (ultimos.isEmpty()) null else ultimos.average()
    }

    /**
     * @param disponible dinero disponible hoy; los valores negativos cuentan como 0.
     * @param gastoEsencialPorMes totales de gasto mensual, solo de categorías marcadas
     *   como esenciales, del más viejo al más reciente.
     * @param gastoTotalPorMes el mismo cálculo incluyendo TODAS las categorías — fallback
     *   si no hay gasto esencial utilizable.
     * @param hayCategoriasEsenciales si el usuario ya marcó alguna categoría como esencial
     *   (decide si usar la lista esencial o el fallback).
     */
    fun calcular(
        disponible: Double,
        gastoEsencialPorMes: List<Double>,
        gastoTotalPorMes: List<Double>,
        hayCategoriasEsenciales: Boolean
    ): Resultado? {
        // When no category is marked essential, the essential list is ignored even if it has
        // values, so the total spending is used.
        val serie = if (hayCategoriasEsenciales) gastoEsencialPorMes else emptyList()
        val promedioEsencial = promedioUltimos(serie)
        // The flag is set before the fallback, so it is true whenever the essential series gave no
        // positive month, even when the total series also gives nothing.
        val usaTodoElGasto = promedioEsencial == null
        val gastoMensual = promedioEsencial
            ?: promedioUltimos(gastoTotalPorMes)
            ?: return null
        val meses = disponible.coerceAtLeast(0.0) / gastoMensual
        val nivel = when {
            meses < 1.0 -> Nivel.FRAGIL
            meses < 3.0 -> Nivel.EMPEZANDO
            // The boundary is inclusive here but exclusive at 1 and 3: exactly 6.0 months is SANO,
            // and exactly 3.0 is already SANO.
            meses <= 6.0 -> Nivel.SANO
            else -> Nivel.SOLIDO
        }
        return Resultado(meses, gastoMensual, usaTodoElGasto, nivel)
    }
}
