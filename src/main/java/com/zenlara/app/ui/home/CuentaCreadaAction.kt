/*
 * Receives a newly created account, ends creation, appends it and makes it the selected one.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account

internal class CuentaCreadaAction(
    private val creandoCuenta: MutableState<Boolean>,
    private val cuentas: MutableState<List<Account>>,
    private val cuentaId: MutableState<String?>,
) : Function1<Account, Unit> {
    override operator fun invoke(creada: Account) {
        creandoCuenta.value = false
        // Assigning a new list lets Compose detect the change; duplicate ids are not filtered.
        cuentas.value = cuentas.value + creada
        cuentaId.value = creada.id
    }
}
