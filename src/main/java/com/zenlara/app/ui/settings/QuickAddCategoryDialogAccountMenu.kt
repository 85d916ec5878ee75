/*
 * Fills the account dropdown with an entry that clears the default, one entry per account and a
 * create entry. Every choice writes to the caller's shared MutableState holders and closes the
 * menu by setting accountMenuExpanded to false.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenlara.app.data.model.Account
import com.zenlara.app.ui.components.ItemCrearEnMenu

@Composable
internal fun ColumnScope.QuickAddCategoryDialogAccountMenu(
    defaultAccountId: MutableState<String?>,
    accountMenuExpanded: MutableState<Boolean>,
    accounts: MutableState<List<Account>>,
    creandoCuenta: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Sin cuenta predeterminada") },
        onClick = remember {
            { defaultAccountId.value = null; accountMenuExpanded.value = false }
        }
    )

    // Entries follow the order of accounts.value; an empty list leaves only the clear and create
    // entries.
    accounts.value.forEach { account ->
        val accountClick = {
            defaultAccountId.value = account.id
            accountMenuExpanded.value = false
        }
        DropdownMenuItem(
            text = {
                CompactAccountBadge(
                    name = account.name,
                    showAddIcon = false
                )
            },
            onClick = accountClick
        )
    }

    // Closes the menu, then raises creandoCuenta for the caller to react to; no account is chosen
    // or added here.
    val createAccountClick = remember {
        {
            accountMenuExpanded.value = false
            creandoCuenta.value = true
        }
    }
    ItemCrearEnMenu(
        texto = "+ Crear cuenta",
        onClick = createAccountClick
    )
}
