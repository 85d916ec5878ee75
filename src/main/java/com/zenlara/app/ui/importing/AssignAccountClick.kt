/*
 * Click callback that first sets abiertoDelegate to false, then passes the stored nombre and the
 * chosen account to onAsignarCuenta.
 */
package com.zenlara.app.ui.importing

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account

private class AssignAccountClick(
    private val onAsignarCuenta: (String, Account) -> Unit,
    private val nombre: String,
    private val cuenta: Account,
    private val abiertoDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        abiertoDelegate.value = false
        onAsignarCuenta(nombre, cuenta)
    }
}
