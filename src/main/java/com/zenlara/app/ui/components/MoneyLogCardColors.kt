/*
 * Maps any integer index to one of seven fixed stripe colors, cycling through the list so
 * consecutive indexes get different colors.
 */
package com.zenlara.app.ui.components

import androidx.compose.ui.graphics.Color

object MoneyLogCardColors {
    private val PALETTE = listOf(
        Color(0xFF9870F0),
        Color(0xFF625B71),
        Color(0xFF4A6363),
        Color(0xFF8C6D00),
        Color(0xFF5C6BC0),
        Color(0xFF00897B),
        Color(0xFF7D5260)
    )
    val PALETTE_SIZE: Int = PALETTE.size

    // Wraps any index, negative ones included, onto the palette.
    fun stripeColorForIndex(index: Int): Color {
        // Unlike %, mod always returns 0..6 here, so index -1 picks slot 6 and 9 picks slot 2.
        val i = index.mod(PALETTE_SIZE)
        return PALETTE[i]
    }
}
