/*
 * Gives a remembered callback that flips the show-all-categories flag each time it runs.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun showAllCategoriesToggle(showAllCategories: MutableState<Boolean>): () -> Unit {
    return remember { { showAllCategories.value = !showAllCategories.value } }
}
