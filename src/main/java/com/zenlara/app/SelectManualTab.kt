/*
 * Menu click handler that closes the quick-actions dropdown and switches the register sub-tab to
 * MANUAL.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState
import java.time.LocalDate

class SelectManualTab(private val showQuickActionsMenuState: MutableState<Boolean>, private val pendingManualDateState: MutableState<LocalDate?>, private val activeRegisterSubTabState: MutableState<RegisterSubTab?>) : () -> Unit {
    override fun invoke() {
        this.showQuickActionsMenuState.value = false
        // Clears any pending manual date first, so no date left from an earlier request is still
        // set when MANUAL opens.
        this.pendingManualDateState.value = null
        this.activeRegisterSubTabState.value = RegisterSubTab.MANUAL
    }
}
