/*
 * Opens the anchor-date picker by setting the shared showAnchorDatePicker flag to true.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

internal class ShowAnchorDatePickerAction(
    private val showAnchorDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAnchorDatePicker.value = true
    }
}
