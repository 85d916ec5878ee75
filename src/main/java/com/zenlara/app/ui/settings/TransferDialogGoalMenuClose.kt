/*
 * Collapses the goal dropdown by clearing its expanded flag.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

private fun TransferDialogGoalMenuClose(
    goalMenuExpandedState: MutableState<Boolean>
) {
    goalMenuExpandedState.value = false
}
