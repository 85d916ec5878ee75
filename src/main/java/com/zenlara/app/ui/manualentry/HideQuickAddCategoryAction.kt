/*
 * Click action that lowers the quick-add flag raised by the category dropdown's create item.
 */
package com.zenlara.app.ui.manualentry

import androidx.compose.runtime.MutableState

internal class HideQuickAddCategoryAction(
    private val showQuickAddCategory: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showQuickAddCategory.value = false
    }
}
