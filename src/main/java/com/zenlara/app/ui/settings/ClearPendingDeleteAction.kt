/*
 * Click callback that dismisses a pending deletion by setting the pending account to null, without
 * deleting anything.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account

internal class ClearPendingDeleteAction(
    private val cuentaABorrarState: MutableState<Account?>,
) : () -> Unit {
    override fun invoke() {
        cuentaABorrarState.value = null
    }
}
