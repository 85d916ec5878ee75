/*
 * Gives a remembered callback that stores the chosen category filter, with null clearing it;
 * without remember keys, it keeps the first state passed.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenlara.app.data.model.Category

@Composable
internal fun filtroCategoriaSetter(filtroCategoria: MutableState<Category?>): (Category?) -> Unit {
    return remember { { category: Category? -> filtroCategoria.value = category } }
}
