/*
 * Renders SelectorDeFecha with the caller's DatePickerState; as a ColumnScope extension, it can
 * only be called inside a Column's content.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.Composable
import com.zenlara.app.ui.components.SelectorDeFecha

@Composable
internal fun ColumnScope.AnchorDatePickerContent(
    anchorDatePickerState: DatePickerState,
) {
    SelectorDeFecha(anchorDatePickerState)
}
