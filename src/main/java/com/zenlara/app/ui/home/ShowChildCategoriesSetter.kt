/*
 * Gives a remembered callback that stores the parent-or-child category mode picked in the
 * segmented control.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun showChildCategoriesSetter(showChildCategories: MutableState<Boolean>): (Boolean) -> Unit {
    return remember { { value: Boolean -> showChildCategories.value = value } }
}
