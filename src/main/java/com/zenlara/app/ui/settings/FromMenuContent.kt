/*
 * Builds the from-menu's items: one entry per account in the shared list, followed by a create
 * entry. Picking an account stores its id in fromId and closes the menu, while the create entry
 * closes the menu and sets creandoCuentaPara to "desde".
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.ui.components.ItemCrearEnMenu

private class FromMenuContent(
    private val accounts: MutableState<List<Account>>,
    private val fromId: MutableState<String>,
    private val fromMenuExpanded: MutableState<Boolean>,
    private val creandoCuentaPara: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(menuScope: ColumnScope) {
        accounts.value.forEach { account ->
            DropdownMenuItem(
                text = { Text(account.name) },
                onClick = {
                    fromId.value = account.id
                    fromMenuExpanded.value = false
                }
            )
        }
        // The create entry is always appended, so an empty account list still yields a one-item
        // menu; primero receives whether any account entries precede it.
        ItemCrearEnMenu(
            texto = "+ Crear cuenta",
            primero = accounts.value.isNotEmpty(),
            onClick = {
                fromMenuExpanded.value = false
                // La nueva cuenta será el origen.
                creandoCuentaPara.value = "desde"
            }
        )
    }
}
