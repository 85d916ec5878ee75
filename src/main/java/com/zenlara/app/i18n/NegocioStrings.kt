/*
 * Bundles fifteen display strings into one immutable value that is handed around as a unit.
 */
package com.zenlara.app.i18n

/**
 * Every field is required, so each instance must supply all texts; copy can replace single ones.
 */
data class NegocioStrings(
    val roleTitle: String,
    val roleHelp: String,
    val roleNone: String,
    val roleCosto: String,
    val roleGasto: String,
    val margenNeto: String,
    val margenBruto: String,
    val faltaClasificar: String,
    val faltaMoverDeLaMadre: String,
    val addBusiness: String,
    val newBusinessLabel: String,
    val newBusinessHelp: String,
    val defaultSalesName: String,
    val defaultCostName: String,
    val whereDoesItGo: String
)
