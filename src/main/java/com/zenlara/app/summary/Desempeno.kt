package com.zenlara.app.summary

/** Desempeño de un negocio en un mes: ingresos y egresos por rol ([Rentabilidad.desempeno]). */
data class Desempeno(
    val ingresos: Double,
    val costos: Double,
    val gastos: Double,
    val administrativo: Double,
    val sinClasificar: Double,
)
