package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

/**
 * Action callback for an account-chip selector.
 */
internal class SelectCuentaAction(
    private val id: String,
    private val cuenta: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Overwrites any previous account, so only one account filter is active.
        cuenta.value = id
    }
}
