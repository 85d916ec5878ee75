/*
 * Fills the account dropdown: each account becomes an item wired to SelectCuentaAction, followed
 * by one create item wired to OpenCrearCuentaAction. All four states are owned by the caller and
 * shared with these handlers.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenlara.app.data.model.Account
import com.zenlara.app.ui.components.ItemCrearEnMenu

// Contenido del menú de cuentas: una entrada por cuenta y, al final, la opción de crear una nueva.
@Composable
internal fun ColumnScope.CuentasMenuContent(
    cuentas: MutableState<List<Account>>,
    cuentaId: MutableState<String?>,
    menuCuenta: MutableState<Boolean>,
    creandoCuenta: MutableState<Boolean>,
) {
    // Reading cuentas.value here subscribes this composable, so appending an account through
    // CuentaCreadaAction recomposes the list.
    for (account in cuentas.value) {
        DropdownMenuItem(
            text = { Text(account.name) },
            onClick = SelectCuentaAction(account, cuentaId, menuCuenta),
        )
    }
    val tieneCuentas = cuentas.value.isNotEmpty()
    // remember keeps one handler across recompositions, bound to the state objects passed the
    // first time.
    val onCrear = remember { OpenCrearCuentaAction(menuCuenta, creandoCuenta) }
    ItemCrearEnMenu(
        "+ Crear cuenta",
        tieneCuentas,
        onCrear,
    )
}
