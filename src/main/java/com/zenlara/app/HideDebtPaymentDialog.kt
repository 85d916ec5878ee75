/*
 * Dismiss callback that closes the debt-payment dialog by clearing its shared flag.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

class HideDebtPaymentDialog(private val showPagarDeudaState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        this.showPagarDeudaState.value = false
    }
}
