/*
 * Fills a dropdown menu with one item per etiquetas entry, labelled "Crear como" and its text,
 * then a divider, then one item per account. Each item sets abiertoDelegate to false first, then
 * calls onTipoNueva with nombre and the entry's key, or onAsignarCuenta with nombre and the
 * account.
 */
package com.zenlara.app.ui.importing

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account

private class TagMenuContent(
    private val etiquetas: Map<String, String>,
    private val accounts: List<Account>,
    private val abiertoDelegate: MutableState<Boolean>,
    private val onTipoNueva: (String, String) -> Unit,
    private val nombre: String,
    private val onAsignarCuenta: (String, Account) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Items follow the map's iteration order; an empty map leaves the divider at the top of
        // the menu.
        etiquetas.forEach { (clave, texto) ->
            DropdownMenuItem(
                text = { Text("Crear como $texto") },
                onClick = {
                    abiertoDelegate.value = false
                    onTipoNueva(nombre, clave)
                }
            )
        }
        HorizontalDivider()
        accounts.forEach { cuenta ->
            DropdownMenuItem(
                text = { Text(cuenta.name) },
                onClick = {
                    abiertoDelegate.value = false
                    onAsignarCuenta(nombre, cuenta)
                }
            )
        }
    }
}
