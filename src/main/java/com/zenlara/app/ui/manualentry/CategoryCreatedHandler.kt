/*
 * Handles a newly created category by appending it to the list and selecting it, along with its
 * default account when one is set.
 */
package com.zenlara.app.ui.manualentry

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Category

internal class CategoryCreatedHandler(
    private val categories: MutableState<List<Category>>,
    private val selectedCategoryId: MutableState<String?>,
    private val selectedAccountId: MutableState<String?>,
) : Function1<Category, Unit> {
    override fun invoke(created: Category) {
        // Assigns a new list so the state registers a change.
        categories.value = categories.value + created
        selectedCategoryId.value = created.id
        created.defaultAccountId?.let { selectedAccountId.value = it }
    }
}
