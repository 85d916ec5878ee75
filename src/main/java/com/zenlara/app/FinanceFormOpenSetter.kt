/*
 * Adapts a Boolean state into a callback; each call stores its argument as the new value.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

private class FinanceFormOpenSetter(
    private val financeFormOpen: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(isOpen: Boolean) {
        financeFormOpen.value = isOpen
    }
}
