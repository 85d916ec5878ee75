package com.zenlara.app.ui.savings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.planning.MonthlyObligations
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.components.SelectorDeFecha
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Urgency chips for a dateless debt, with a note on how many months the repayment is spread over. */
@Composable internal fun DebtPrioritySelector(
    priority: String,
    onSelect: (String) -> Unit,
    remaining: Double,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Text("Sin fecha, ¿qué tanto te apura?",
            style = MaterialTheme.typography.bodySmall, color = moneyLogPrimaryDeep)
        MoneyLogSegmentedControl(
            options = listOf("alta" to "Alta", "media" to "Media", "baja" to "Baja"),
            selected = priority, onSelect = onSelect,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Tell the user how long their pick spreads the repayment and, when something is left,
        // roughly what that means per month (remaining / months for that horizon).
        val months = MonthlyObligations.horizonMonths(priority)
        // Only a positive balance gets a monthly figure, for example 1200 over 6 months shows
        // about 200.
        val note = if (remaining > 0) {
            "Se reparte en $months meses: cuenta ~${MoneyFormat.signed(remaining / months)} por mes dentro de tus compromisos."
        } else "Se reparte en $months meses dentro de tus compromisos."
        Text(note, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
    }
}

/** M3 date picker (UTC midnight) for declaring a debt's due date. */
@Composable internal fun DebtDatePicker(
    initialDate: String, onPicked: (String) -> Unit, onDismiss: () -> Unit,
) {
    val strings = localStrings.current
    val initialMillis = try {
        // The picker counts days from UTC midnight, so the date is converted in UTC both ways. A
        // local zone could shift it by one day.
        LocalDate.parse(initialDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    } catch (e: Exception) {
        // An empty or unparsable date opens the picker with nothing selected.
        null
    }
    // The initial date is remembered, so a later change to initialDate doesn't reset an open
    // picker.
    val state = rememberDatePickerState(initialSelectedDateMillis = initialMillis)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let {
                    // LocalDate.toString gives ISO yyyy-MM-dd, the same form LocalDate.parse reads
                    // back.
                    onPicked(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                }
                onDismiss()
            }) { Text(strings.ok) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancel) } },
    ) { SelectorDeFecha(state) }
}
