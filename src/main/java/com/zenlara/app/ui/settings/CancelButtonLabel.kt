/*
 * Shows the localized cancel text; the RowScope receiver allows calls only inside row-scoped
 * content, such as a button's.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenlara.app.i18n.Strings

@Composable
fun RowScope.CancelButtonLabel(strings: Strings) {
    Text(strings.cancelButton)
}
