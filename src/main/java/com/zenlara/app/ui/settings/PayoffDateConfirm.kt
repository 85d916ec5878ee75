/*
 * Confirms the payoff date dialog by storing any picked date as a yyyy-MM-dd string, then hiding
 * the picker.
 */
package com.zenlara.app.ui.settings

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneOffset

class PayoffDateConfirm(private val payoffDatePickerState: DatePickerState, private val payoffTargetDate: MutableState<String>, private val showPayoffDatePicker: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        payoffDatePickerState.selectedDateMillis?.let {
            val date =
                Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
            payoffTargetDate.value = date.toString()
        }
        // Runs even with no selection, so the dialog closes either way.
        showPayoffDatePicker.value = false
    }
}
