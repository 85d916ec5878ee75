/*
 * Menu click handler that closes the quick-actions dropdown and then makes CLASSIFY the active
 * register sub-tab.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

class SelectClassifyTab(private val showQuickActionsMenuState: MutableState<Boolean>, private val activeRegisterSubTabState: MutableState<RegisterSubTab?>) : () -> Unit {
    override fun invoke() {
        this.showQuickActionsMenuState.value = false
        this.activeRegisterSubTabState.value = RegisterSubTab.CLASSIFY
    }
}
