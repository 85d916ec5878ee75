/*
 * Shows a text button that hands the shared picker flag to ShowAnchorDatePickerAction on click.
 */
package com.zenlara.app.ui.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenlara.app.i18n.Strings

@Composable
internal fun AnchorDateButton(
    showAnchorDatePicker: MutableState<Boolean>,
    strings: Strings,
) {
    // remember builds the click action once and reuses it across recompositions.
    TextButton(onClick = remember { ShowAnchorDatePickerAction(showAnchorDatePicker) }) {
        AnchorDateButtonLabel(strings)
    }
}
