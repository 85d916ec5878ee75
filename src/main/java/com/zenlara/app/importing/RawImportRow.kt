package com.zenlara.app.importing

/** Fila tal como viene del CSV, con todos los campos como texto sin interpretar. */
data class RawImportRow(
    val rowNumber: Int,
    val fecha: String,
    val tipo: String,
    val monto: String,
    val categoria: String,
    val cuenta: String,
    val descripcion: String,
)
