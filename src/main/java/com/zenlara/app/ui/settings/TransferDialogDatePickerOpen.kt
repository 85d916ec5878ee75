/*
 * Raises the date-picker visibility flag; nothing here lowers it.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

private fun TransferDialogDatePickerOpen(
    showDatePickerState: MutableState<Boolean>
) {
    showDatePickerState.value = true
}
