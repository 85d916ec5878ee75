/*
 * Callback for the to-menu's create entry: it closes that menu, then marks account creation
 * pending with the "hacia" tag.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

private class CreateToAccount(
    private val toMenuExpanded: MutableState<Boolean>,
    private val creandoCuentaPara: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        toMenuExpanded.value = false
        // La nueva cuenta será el destino.
        creandoCuentaPara.value = "hacia"
    }
}
