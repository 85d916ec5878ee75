/*
 * Composable button content that shows the localized accept label taken from the given Strings;
 * the RowScope it receives is not read.
 */
package com.zenlara.app.ui.manualentry

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenlara.app.i18n.Strings

internal class AcceptButtonText(
    private val strings: Strings,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(strings.acceptButton)
    }
}
