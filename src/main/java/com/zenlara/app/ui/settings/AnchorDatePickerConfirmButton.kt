/*
 * Renders the confirm button of the anchor-date picker dialog. On click it reads the picker's
 * selected epoch millis, turns them into a calendar date and stores it as yyyy-MM-dd text in the
 * shared anchorDate state. It then closes the picker by clearing the shared visibility flag.
 */
package com.zenlara.app.ui.settings

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenlara.app.i18n.Strings

import java.time.Instant
import java.time.ZoneOffset

@OptIn(ExperimentalMaterial3Api::class)
internal class AnchorDatePickerConfirmButton(
    private val anchorDatePickerState: DatePickerState,
    private val anchorDate: MutableState<String?>,
    private val showAnchorDatePicker: MutableState<Boolean>,
    private val strings: Strings,
) {
    @Composable
    operator fun invoke() {
        // Keyed on the picker state, so the click lambda is rebuilt only when a different
        // DatePickerState is passed in.
        val onConfirm = remember(anchorDatePickerState) {
            {
                // The picked day is read from the millis as a UTC date.
                anchorDatePickerState.selectedDateMillis?.let { millis ->
                    val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                    anchorDate.value = date.toString()
                }
                // This also runs when nothing is selected, so confirming an empty picker closes it
                // and leaves anchorDate as it was.
                showAnchorDatePicker.value = false
            }
        }
        TextButton(
            onClick = onConfirm,
        ) {
            Text(strings.acceptButton)
        }
    }
}
