/*
 * Adapts the sub-tab state into a callback; each call makes the given tab the selected one.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

private class FinanceSubTabSelector(
    private val subTab: MutableState<FinanceSubTab>,
) : (FinanceSubTab) -> Unit {
    override fun invoke(tab: FinanceSubTab) {
        subTab.value = tab
    }
}
