/*
 * Click handler that shows the quick-actions dropdown by setting its shared visibility flag to
 * true.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

class OpenQuickActionsMenu(private val showQuickActionsMenuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        this.showQuickActionsMenuState.value = true
    }
}
