/*
 * Menu click handler that closes the quick-actions dropdown and raises the flag that shows the
 * transfer dialog.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

class ShowTransferDialog(private val showQuickActionsMenuState: MutableState<Boolean>, private val showTransferDialogState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        this.showQuickActionsMenuState.value = false
        this.showTransferDialogState.value = true
    }
}
