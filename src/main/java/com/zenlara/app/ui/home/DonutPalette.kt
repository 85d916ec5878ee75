package com.zenlara.app.ui.home

import androidx.compose.ui.graphics.Color

/**
 * Paleta fija por posición para las porciones del donut.
 *
 * `OTHERS` es un gris neutro, fuera de los slots, usado para la porción
 * agrupada "Otros" (ver [DonutSlices.OTHERS_ID]) y para posiciones sin slot.
 */
object DonutPalette {
    /**
     * Colors are assigned by position, so a category's color depends on its rank after sorting,
     * not on the category itself.
     */
    private val SLOTS: List<Color> = listOf(
        Color(0xFF2A78D6),
        Color(0xFFEB6834),
        Color(0xFF1BAF7A),
        Color(0xFFEDA100),
        Color(0xFFE87BA4),
        Color(0xFF008300),
        Color(0xFF4A3AA7)
    )

    /**
     * Kept outside SLOTS so "Others" never takes a ranked color, even when it is the only slice or
     * falls within range.
     */
    private val OTHERS = Color(0xFF9A9A93)

    /** Color para el slot [index]; fuera de rango usa [OTHERS]. */
    fun colorAt(index: Int): Color = if (index in SLOTS.indices) SLOTS[index] else OTHERS

    /** Color para la porción [slice] en la posición [index]; "Otros" usa siempre [OTHERS]. */
    fun colorFor(slice: DonutSlice, index: Int): Color =
        if (slice.categoryId == DonutSlices.OTHERS_ID) OTHERS else colorAt(index)
}
