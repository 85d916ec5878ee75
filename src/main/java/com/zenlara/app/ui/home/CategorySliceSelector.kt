package com.zenlara.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenlara.app.data.model.Category

/**
 * The lookup reads categories.value at tap time, so a list reloaded after the first composition is
 * still matched.
 */
@Composable
internal fun categorySliceSelector(
    categories: MutableState<List<Category>>,
    selected: MutableState<Category?>,
): (DonutSlice) -> Unit {
    // Selects the category behind the tapped slice, or clears the selection if none matches.
    return remember {
        { slice: DonutSlice ->
            selected.value = categories.value.firstOrNull { it.id == slice.categoryId }
        }
    }
}
