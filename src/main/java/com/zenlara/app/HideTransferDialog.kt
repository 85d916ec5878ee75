/*
 * Dismiss callback that closes the transfer dialog by setting its shared visibility flag to false.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

class HideTransferDialog(private val showTransferDialogState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        this.showTransferDialogState.value = false
    }
}
