/*
 * Click handler that hides the quick-actions dropdown by setting its shared visibility flag to
 * false.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

class CloseQuickActionsMenu(private val showQuickActionsMenuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        this.showQuickActionsMenuState.value = false
    }
}
