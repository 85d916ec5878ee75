/*
 * Shows a Material 3 date picker dialog that takes and returns dates as ISO day strings. It
 * converts them to and from the UTC-midnight milliseconds that the picker state uses, and it
 * refuses any day after today.
 */
package com.zenlara.app.ui.savings

import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.ui.components.SelectorDeFecha
import java.time.Instant
import java.time.ZoneOffset

/** Selector de fecha para el saldo, con tope hoy (no admite fechas futuras). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoanDatePicker(
    initialDate: String,
    onPicked: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val strings = LocalStrings.current
    // An initial date that does not parse as yyyy-MM-dd gives null, so the picker opens with no
    // day selected. "2024-05-01" becomes 1714521600000, which is that day's midnight in UTC.
    val initialMillis = runCatching {
        java.time.LocalDate.parse(initialDate)
            .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()
    }.getOrNull()
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis,
        selectableDates = object : SelectableDates {
            // Today's local date is taken as UTC midnight, the same form the picker passes in, so
            // today stays selectable and every later day is refused.
            private val hoy = java.time.LocalDate.now()
                .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()

            // Tope estricto: no se admiten fechas futuras.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                utcTimeMillis <= hoy

            override fun isSelectableYear(year: Int): Boolean =
                year <= java.time.LocalDate.now().year
        },
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = remember(state, onPicked, onDismiss) {
                    {
                        // With no day chosen, confirming only closes the dialog. Otherwise the
                        // millis are read back in UTC so the string names the day the picker
                        // showed: 1714521600000 gives "2024-05-01".
                        val millis = state.selectedDateMillis
                        if (millis != null) {
                            onPicked(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString())
                        } else {
                            onDismiss()
                        }
                    }
                },
            ) { Text(strings.acceptButton) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancelButton) } },
    ) {
        SelectorDeFecha(state)
    }
}
