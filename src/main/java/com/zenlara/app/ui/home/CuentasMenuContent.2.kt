/*
 * Builds the entries of the account dropdown used to credit income. There is one item per account
 * in cuentasParaElegir, and each one selects that account and closes the menu. A final "+ Crear
 * cuenta" entry closes the menu and opens account creation. All of this state lives in
 * MutableState holders owned by the caller.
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

// Contenido del menú de cuentas para acreditar el ingreso.
internal class CuentasMenuContent(
    private val cuentasParaElegir: MutableState<List<Account>>,
    private val cuentaIngresoSel: MutableState<String?>,
    private val menuCuenta: MutableState<Boolean>,
    private val creandoCuenta: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Reading the value during composition makes the menu recompose whenever the account list
        // is replaced.
        cuentasParaElegir.value.forEach { account ->
            DropdownMenuItem(
                text = { Text(account.name) },
                onClick = SeleccionarCuentaIngreso(account, cuentaIngresoSel, menuCuenta),
            )
        }
        // This is false when the list is empty, so ItemCrearEnMenu knows whether any account items
        // come before it.
        val notEmpty = !cuentasParaElegir.value.isEmpty()
        // The action is remembered without keys, so each recomposition passes the same instance
        // built from the first holders.
        val onClick = remember { CrearCuentaAction(menuCuenta, creandoCuenta) }
        ItemCrearEnMenu("+ Crear cuenta", notEmpty, onClick)
    }
}
