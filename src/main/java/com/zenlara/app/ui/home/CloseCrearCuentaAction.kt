/*
 * Cancels account creation by clearing creandoCuenta; accounts and selection stay unchanged.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

internal class CloseCrearCuentaAction(private val creandoCuenta: MutableState<Boolean>) :
    Function0<Unit> {
    override operator fun invoke() {
        creandoCuenta.value = false
    }
}
