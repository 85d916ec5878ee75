package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

/**
 * Action callback for the account-chip "todas" selector.
 */
internal class ClearCuentaAction(private val cuenta: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Null means no account filter, so movements from all accounts show.
        cuenta.value = null
    }
}
