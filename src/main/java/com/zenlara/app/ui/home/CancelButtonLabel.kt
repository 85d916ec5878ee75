/*
 * Compose button content, written as a class, that shows the localized cancel text inside the
 * button's row scope.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenlara.app.i18n.Strings

private class CancelButtonLabel(
    private val strings: Strings,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        Text(strings.cancelButton)
    }
}
