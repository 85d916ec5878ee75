/*
 * Supplies form inputs whose value lives with the caller: each field shows the value it is given
 * and reports edits through a callback. Only the day picker keeps state of its own, the open flag
 * of its menu. The amount field converts in both directions through MoneyLogAmountFormat: it shows
 * display of the raw digits and hands sanitize of every edit back, so the caller only ever stores
 * digits. The segmented control and the day picker report a choice and leave the stored selection
 * to the caller.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.ui.theme.MoneyLogPrimary
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import com.zenlara.app.ui.theme.MoneyLogWhite

/**
 * Campo de monto tipo caja registradora: [value] son los dígitos en centavos ("1250" = 12.50) y se
 * muestra con [MoneyLogAmountFormat.display]. Cada cambio deja solo los dígitos (hasta 10).
 */
@Composable
fun MoneyLogAmountField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    hint: String? = null,
    textStyle: TextStyle = LocalTextStyle.current,
    contentDesc: String? = null,
) {
    // This is recomputed from the raw digits on every recomposition, and the formatted text is not
    // stored anywhere.
    val shown = MoneyLogAmountFormat.display(value)
    // A new TextFieldValue is built on each recomposition, so any selection or cursor move the
    // user makes is replaced. The label, placeholder and hint slots are passed only when their
    // text is non-null, so absent ones take no space.
    OutlinedTextField(
        // The cursor always sits at the end, where the next digit goes in.
        value = TextFieldValue(shown, TextRange(shown.length)),
        onValueChange = { onValueChange(MoneyLogAmountFormat.sanitize(it.text)) },
        modifier = if (contentDesc != null) modifier.semantics { contentDescription = contentDesc } else modifier,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, modifier = Modifier.fillMaxWidth(), style = textStyle) } },
        supportingText = hint?.let { { Text(it) } },
        textStyle = textStyle,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/** Campo de hora del día ("HH:MM"); quien lo usa limpia lo escrito en [onValueChange]. */
@Composable
fun MoneyLogTimeField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every keystroke passes through unchanged; this field applies no filtering or length limit of
    // its own.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = { Text("HH:MM") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/**
 * Elige un día del mes (o de [dayRange]) en un menú. Con [noneLabel] el menú también ofrece
 * "ninguno", que entrega null.
 */
@Composable
fun MoneyLogDayPicker(
    label: String,
    selectedDay: Int?,
    onDaySelected: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    noneLabel: String? = null,
    dayRange: IntRange = 1..31,
) {
    // Each picker instance holds its own open flag with remember, so several pickers on one screen
    // open independently.
    var expanded by remember { mutableStateOf(false) }
    // Closes the menu before handing on the choice.
    val onSelect: (Int?) -> Unit = { expanded = false; onDaySelected(it) }
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MoneyLogPrimaryDeep)
        Box {
            // The chip shows the selected day, else noneLabel, else a dash: with selectedDay =
            // null and no noneLabel it reads "—". The surrounding Box anchors the menu to the
            // chip.
            MoneyLogChipButton(selectedDay?.toString() ?: noneLabel ?: "—", { expanded = true })
            // Dismissing only closes the menu. onDaySelected is not called, so the current
            // selection stays.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                if (noneLabel != null) {
                    // Clears the day selection.
                    DropdownMenuItem(text = { Text(noneLabel) }, onClick = {
                        // Passing null rather than a day number is what marks the selection as empty.
                        onSelect.invoke(null)
                    })
                }
                // There is one item per number in dayRange, 31 with the default, with no check
                // against the length of any month. An empty range leaves only the none item, or an
                // empty menu.
                for (day in dayRange) {
                    DropdownMenuItem(text = { Text(day.toString()) }, onClick = {
                        onSelect.invoke(day)
                    })
                }
            }
        }
    }
}

/** Opciones en una sola fila; la elegida va en lila lleno. Cada opción es (valor, texto). */
@Composable
fun <T> MoneyLogSegmentedControl(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same shape feeds both clip and border, so the selected segment's fill follows the
    // rounded ends of the outline.
    val forma = RoundedCornerShape(12.dp)
    Row(modifier.fillMaxWidth().clip(forma).border(1.dp, MoneyLogPrimary, forma)) {
        for ((value, text) in options) {
            // Options are matched with ==, so every option equal to selected is highlighted, and
            // none is when no option matches.
            val isSelected = value == selected
            // Equal weights give every option the same width whatever its text. The background is
            // set before padding, so the fill covers the whole cell. Role.Tab reports each option
            // to accessibility as a tab with its selected state.
            Box(
                Modifier
                    .weight(1f)
                    .background(if (isSelected) MoneyLogPrimary else Color.Transparent)
                    .selectable(selected = isSelected, onClick = { onSelect(value) }, role = Role.Tab)
                    .padding(horizontal = 4.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Labels stay on one line with an ellipsis, since each shares an equal slice of
                // the row's width.
                Text(
                    text,
                    color = if (isSelected) MoneyLogWhite else MoneyLogPrimaryDeep,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
