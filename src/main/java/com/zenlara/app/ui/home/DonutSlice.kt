package com.zenlara.app.ui.home

/**
 * Una porción del donut: monto agregado por categoría.
 *
 * - [categoryId]/[categoryName]: el id real de la categoría, o
 *   [DonutSlices.OTHERS_ID] con su etiqueta para la porción agrupada "Otros".
 * - [remaining]: monto pendiente asociado a la porción; `null` si no hay.
 */
data class DonutSlice(
    val categoryId: String,
    val categoryName: String,
    val amount: Double,
    val remaining: Double?
)
