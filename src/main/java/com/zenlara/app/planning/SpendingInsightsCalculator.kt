package com.zenlara.app.planning

import com.zenlara.app.data.model.Category

/**
 * Detecta categorías cuyo gasto supera su tope o su promedio (nunca Esenciales).
 */
object SpendingInsightsCalculator {

    /**
     * Strictly greater: spending 130 against an average of 100 is not flagged, 131 is.
     */
    private const val OVER_AVERAGE_THRESHOLD = 1.3

    data class Insight(
        val categoryName: String,
        val currentSpend: Double,
        val average: Double,
        val overBudget: Boolean,
        val categoryType: String,
    )

    // Orden de prioridad para recortar: lo más prescindible primero.
    internal val CUT_PRIORITY = listOf("ocio", "variable", "importante", "esencial")

    /**
     * Cada categoría da a lo sumo un insight. Nunca flaguea Esenciales.
     * Se ordena por prioridad de recorte (ocio primero) y luego por monto, de mayor a menor.
     *  - sobre tope: gasto > tope de la categoría
     *  - sobre promedio: gasto > OVER_AVERAGE_THRESHOLD × su promedio
     */
    fun flag(
        categories: List<Category>,
        currentSpendByCategory: Map<String, Double>,
        averageByCategory: Map<String, Double>,
    ): List<Insight> =
        categories
            .mapNotNull { cat ->
                val catId = cat.id ?: return@mapNotNull null
                // The type string is compared verbatim, so "Esencial" or other casing is not
                // excluded here and sorts after the known types.
                val catType = cat.categoryType
                if (catType == "esencial") return@mapNotNull null
                // A category with no spend entry, or zero or negative spend, never yields an
                // insight.
                val spend = currentSpendByCategory[catId] ?: return@mapNotNull null
                if (spend <= 0) return@mapNotNull null
                // A missing average counts as 0, which disables the over-average check and leaves
                // only the budget cap.
                val avg = averageByCategory[catId] ?: 0.0
                val budget = cat.budgetLimit
                // A null budget never flags; spend exactly equal to the cap is not over budget.
                val overBudget = budget != null && spend > budget
                val overAvg = avg > 0 && spend > OVER_AVERAGE_THRESHOLD * avg
                if (!overBudget && !overAvg) return@mapNotNull null
                // overBudget is kept even when both conditions hold; over-average alone is
                // inferable from average and currentSpend.
                Insight(
                    categoryName = cat.name,
                    currentSpend = spend,
                    average = avg,
                    overBudget = overBudget,
                    categoryType = catType,
                )
            }
            .sortedWith(
                compareBy<Insight> { CUT_PRIORITY.indexOf(it.categoryType).let { i -> if (i < 0) CUT_PRIORITY.size else i } }
                    .thenByDescending { it.currentSpend }
            )
}
