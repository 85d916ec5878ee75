package com.zenlara.app

import androidx.compose.runtime.MutableState

/**
 * Click handler that sets the shared tab state to the tab fixed at construction.
 */
private class TabSelectAction(
    private val tab: MoneyLogTab,
    private val tabState: MutableState<MoneyLogTab>
) : () -> Unit {
    override fun invoke() {
        tabState.value = tab
    }
}
