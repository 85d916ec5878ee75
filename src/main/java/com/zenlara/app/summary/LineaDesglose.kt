package com.zenlara.app.summary

/** Una fila del desglose: la etiqueta del grupo y el monto que se llevó. */
data class LineaDesglose(val categoria: String, val monto: Double)
