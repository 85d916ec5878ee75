/*
 * Callback that collapses the to-menu by clearing its shared expanded state.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

private class CloseToMenu(private val toMenuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        toMenuExpanded.value = false
    }
}
