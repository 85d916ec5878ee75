/*
 * Confirm action for the date picker that copies the picked date into selectedDate and then closes
 * the picker.
 */
package com.zenlara.app.ui.manualentry

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@OptIn(ExperimentalMaterial3Api::class)
internal class DatePickerConfirmAction(
    private val datePickerState: DatePickerState,
    private val selectedDate: MutableState<LocalDate>,
    private val showDatePicker: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Null when nothing is picked, in which case the old date is kept but the picker still
        // closes.
        datePickerState.selectedDateMillis?.let { millis ->
            selectedDate.value =
                Instant
                    .ofEpochMilli(millis)
                    .atZone(ZoneOffset.UTC)
                    .toLocalDate()
        }
        showDatePicker.value = false
    }
}
