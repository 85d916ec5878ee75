/*
 * A callback that switches the selected MoneyLog tab to the group tab.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

private class SwitchToGroupTab(
    private val tab: MutableState<MoneyLogTab>,
) : () -> Unit {
    override fun invoke() {
        tab.value = MoneyLogTab.GROUP
    }
}
