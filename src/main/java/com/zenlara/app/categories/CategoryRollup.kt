package com.zenlara.app.categories

import com.zenlara.app.data.model.Category

/**
 * Roll-up por jerarquía de categorías (2 niveles: padre e hijos).
 *
 * Un gasto clasificado como subcategoría cuenta también para su padre,
 * pero NO al revés: un gasto directo a la categoría padre no se reparte
 * entre sus subcategorías.
 *
 * El grafo padre→hijos viene de la propia lista [allCategories].
 */
object CategoryRollup {

    /**
     * Devuelve los ids de categoría cuyo gasto computa para [category]:
     * ella misma más todas sus subcategorías (un nivel de hijos).
     * Para una subcategoría pura devuelve solo su id (sin arriba hacia el padre).
     */
    fun spendCategoryIds(category: Category, allCategories: List<Category>): Set<String> {
        // A category without an id has no rows to match, so nothing counts toward it, not even
        // itself.
        val id = category.id ?: return emptySet()
        val children = allCategories
            .filter { it.parentCategoryId == id }
            .mapNotNull { it.id }
        // A set, so an id repeated in the list counts once; for a leaf category only its own id
        // remains.
        return setOf(id) + children
    }

    /** True when some category in [allCategories] hangs from [category]. */
    fun isParent(category: Category, allCategories: List<Category>): Boolean =
        category.id != null && allCategories.any { it.parentCategoryId == category.id }
}
