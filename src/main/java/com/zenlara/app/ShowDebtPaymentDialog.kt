/*
 * Menu click handler that closes the quick-actions dropdown and raises the flag that shows the
 * debt-payment dialog.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

class ShowDebtPaymentDialog(private val showQuickActionsMenuState: MutableState<Boolean>, private val showPagarDeudaState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        this.showQuickActionsMenuState.value = false
        this.showPagarDeudaState.value = true
    }
}
