/*
 * On confirm, stores the picked day, if one is selected, in the target date state as an ISO
 * year-month-day string, then always hides the date picker.
 */
package com.zenlara.app

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneOffset

private class GoalOnboardingDatePicked(private val datePickerState: DatePickerState, private val targetDate: MutableState<String>, private val showDatePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        val millis = datePickerState.selectedDateMillis
        if (millis != null) {
            val state = targetDate
            // Converts at UTC, so the stored day matches the picker's selection whatever the
            // device time zone is.
            val string = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
            setGoalOnboardingTargetDate(state, string)
        }
        setGoalOnboardingShowDatePicker(showDatePicker, false)
    }
}
