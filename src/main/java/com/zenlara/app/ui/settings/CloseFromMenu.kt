/*
 * Callback that collapses the from-menu by clearing its shared expanded state.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

private class CloseFromMenu(private val fromMenuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        fromMenuExpanded.value = false
    }
}
