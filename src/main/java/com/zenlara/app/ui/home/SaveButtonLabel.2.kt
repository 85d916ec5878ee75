/*
 * A composable content lambda with a RowScope receiver that shows only the save text taken from
 * the given Strings.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenlara.app.i18n.Strings

private class SaveButtonLabel(private val strings: Strings) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(strings.saveButton)
    }
}
