package com.zenlara.app.ui.home

import androidx.compose.ui.graphics.Color

/** Dados estáticos de uma partícula. */
private data class ConfettiParticle(
    val x: Float,
    val delayFraction: Float,
    val drift: Float,
    val color: Color,
)
