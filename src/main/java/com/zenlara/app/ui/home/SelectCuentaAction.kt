/*
 * Click handler for one account entry: it selects that account and closes the menu.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account

internal class SelectCuentaAction(
    private val account: Account,
    private val cuentaId: MutableState<String?>,
    private val menuCuenta: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // Writing this MutableState makes Compose recompose whatever reads the selected id.
        cuentaId.value = account.id
        menuCuenta.value = false
    }
}
