package com.zenlara.app.ui.settings

/**
 * Una pregunta frecuente y su respuesta.
 */
private data class FaqItem(val question: String, val answer: String)
