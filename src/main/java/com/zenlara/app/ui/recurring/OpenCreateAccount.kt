/*
 * Both flags are caller-owned Compose state, so the switch shows on the next recomposition.
 */
package com.zenlara.app.ui.recurring

import androidx.compose.runtime.MutableState

private fun openCreateAccount(
    accountMenuExpanded: MutableState<Boolean>,
    creandoCuenta: MutableState<Boolean>,
) {
    // Cierra el menú de cuentas y abre el diálogo de creación.
    accountMenuExpanded.value = false
    creandoCuenta.value = true
}
