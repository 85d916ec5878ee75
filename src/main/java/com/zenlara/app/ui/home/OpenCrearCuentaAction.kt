/*
 * Handler for the create-account menu entry: it hides the account menu and raises the
 * creandoCuenta flag instead.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

internal class OpenCrearCuentaAction(
    private val menuCuenta: MutableState<Boolean>,
    private val creandoCuenta: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        menuCuenta.value = false
        creandoCuenta.value = true
    }
}
