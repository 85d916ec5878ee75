package com.zenlara.app.summary

/**
 * Desempeño de un negocio en un mes ([Rentabilidad.desempeno]): ingresos y egresos por rol.
 * [administrativo] = egresos sin rol; [sinClasificar] = los de ellos que cayeron en la categoría
 * misma del negocio.
 */
data class Desempeno(
    val ingresos: Double,
    val costos: Double,
    val gastos: Double,
    val administrativo: Double,
    val sinClasificar: Double,
) {
    /** Lo sin clasificar que está en la categoría madre: todo, porque solo ahí se cuenta. */
    val sinClasificarEnLaMadre: Double get() = sinClasificar

    /** (ingresos − costos) / ingresos. Null sin ingresos o mientras quede algo sin clasificar. */
    val margenBruto: Double?
        get() = if (ingresos == 0.0 || sinClasificar > 0.0) null else (ingresos - costos) / ingresos
}
