/*
 * Dismiss action that closes the date picker and leaves the selected date untouched.
 */
package com.zenlara.app.ui.manualentry

import androidx.compose.runtime.MutableState

internal class DatePickerDismissAction(
    private val showDatePicker: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showDatePicker.value = false
    }
}
