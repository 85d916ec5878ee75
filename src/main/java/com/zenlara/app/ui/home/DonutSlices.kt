package com.zenlara.app.ui.home

object DonutSlices {
    /** Ordena las porciones por monto descendente y agrupa todas las que pasan de
     *  las primeras [maxSlices] en una sola porción "Otros". */
    fun fold(slices: List<DonutSlice>, maxSlices: Int = MAX_SLICES, othersLabel: String = "Otros"): List<DonutSlice> {
        val sorted = slices.sortedByDescending { it.amount }
        // With maxSlices or fewer slices no "Others" is added; with 7 and nine slices, the two
        // smallest are merged, giving eight in total.
        if (sorted.size <= maxSlices) return sorted
        val top = sorted.take(maxSlices)
        val rest = sorted.drop(maxSlices)
        // Merged remaining values are dropped: the grouped slice always carries remaining = null.
        val othersAmount = rest.sumOf { it.amount }
        return top + DonutSlice(
            categoryId = OTHERS_ID,
            categoryName = othersLabel,
            amount = othersAmount,
            remaining = null
        )
    }

    /** Límite de porciones antes de agrupar el resto en "Otros". */
    const val MAX_SLICES = 7

    /** `categoryId` de la porción agrupada "Otros". */
    const val OTHERS_ID = "__otros__"
}
