/*
 * Callback that adds one to the shared change counter, so every composable reading it recomposes.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

class IncrementDatosCambiaron(private val datosCambiaronState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        this.datosCambiaronState.value = datosCambiaronState.value + 1
    }
}
