/*
 * Expands the goal dropdown by setting its expanded flag.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

private fun TransferDialogGoalMenuOpen(
    goalMenuExpandedState: MutableState<Boolean>
) {
    goalMenuExpandedState.value = true
}
