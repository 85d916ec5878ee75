/*
 * Callback that expands the to-menu by setting its shared expanded state true.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

private class OpenToMenu(private val toMenuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        toMenuExpanded.value = true
    }
}
