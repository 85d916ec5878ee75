/*
 * Bundles fourteen display strings into one immutable value that callers pass around as a unit.
 */
package com.zenlara.app.i18n

/**
 * Instances with identical texts compare equal.
 */
data class HistoricoStrings(
    val title: String,
    val queMido: String,
    val comoLoParto: String,
    val desde: String,
    val total: String,
    val neto: String,
    val porMadre: String,
    val porCategoria: String,
    val porCuenta: String,
    val porCostoGasto: String,
    val tresMeses: String,
    val seisMeses: String,
    val doceMeses: String,
    val masGrupos: String
)
