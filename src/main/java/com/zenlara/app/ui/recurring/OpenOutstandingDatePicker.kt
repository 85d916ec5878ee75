/*
 * Callback that sets showOutstandingDatePicker to true; this class never sets it back to false.
 */
package com.zenlara.app.ui.recurring

import androidx.compose.runtime.MutableState

private class OpenOutstandingDatePicker(private val showOutstandingDatePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showOutstandingDatePicker.value = true
    }
}
