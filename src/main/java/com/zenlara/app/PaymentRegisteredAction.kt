/*
 * Runs once a debt payment is registered: it closes the debt-payment dialog, bumps the shared
 * change counter and shows a confirmation toast.
 */
package com.zenlara.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenlara.app.ui.components.MoneyLogToast

class PaymentRegisteredAction(private val pagoContext: Context, private val showPagarDeudaState: MutableState<Boolean>, private val datosCambiaronState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        this.showPagarDeudaState.value = false
        // Same +1 step as IncrementDatosCambiaron, applied inline to the shared counter so readers
        // of it refresh.
        this.datosCambiaronState.value = datosCambiaronState.value + 1
        MoneyLogToast.show(pagoContext, "Pago registrado")
    }
}
