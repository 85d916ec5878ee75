package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

// Cierra el menú de cuentas y abre la creación de una cuenta nueva.
internal class CrearCuentaAction(
    private val menuCuenta: MutableState<Boolean>,
    private val creandoCuenta: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Close the accounts menu before opening creation so both are never shown at once.
        menuCuenta.value = false
        creandoCuenta.value = true
    }
}
