/*
 * Callback that expands the from-menu by setting its shared expanded state true.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

private class OpenFromMenu(private val fromMenuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        fromMenuExpanded.value = true
    }
}
