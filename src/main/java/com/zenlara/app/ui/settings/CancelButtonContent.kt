/*
 * Supplies the cancel button's label as a RowScope composable, which fits a button's content slot
 * and shows the localized cancel text from Strings.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.zenlara.app.i18n.Strings

internal class CancelButtonContent(
    private val strings: Strings,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(strings.cancelButton)
    }
}
