/*
 * Closes the anchor-date picker by setting the shared showAnchorDatePicker flag to false, the same
 * effect as HideAnchorDatePickerAction.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

internal class DismissAnchorDatePickerAction(
    private val showAnchorDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAnchorDatePicker.value = false
    }
}
