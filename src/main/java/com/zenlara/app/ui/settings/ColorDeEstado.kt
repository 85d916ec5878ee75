package com.zenlara.app.ui.settings

import androidx.compose.ui.graphics.Color

/**
 * Pareja de colores de un estado: fondo y texto.
 */
private data class ColorDeEstado(val fondo: Color, val texto: Color)
