package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account

// Elige la cuenta donde se acredita el ingreso y cierra el menú.
internal class SeleccionarCuentaIngreso(
    private val account: Account,
    private val cuentaIngresoSel: MutableState<String?>,
    private val menuCuenta: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Record the chosen account's id first; closing the menu alone would leave the previous
        // selection.
        cuentaIngresoSel.value = account.id
        menuCuenta.value = false
    }
}
