package com.zenlara.app.ui.settings

/**
 * Una pregunta frecuente y su respuesta.
 */
internal data class FaqItem(val question: String, val answer: String)
