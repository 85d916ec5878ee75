package com.zenlara.app.summary

/** Un grupo del historial: su etiqueta y lo que suma según la medida. */
data class Grupo(val etiqueta: String, val monto: Double)
