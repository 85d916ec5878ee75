/*
 * Composable row content that shows the save label from Strings, shaped like a Material button's
 * content lambda.
 */
package com.zenlara.app.ui.recurring

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenlara.app.i18n.Strings

private class SaveButtonLabel(private val strings: Strings) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        Text(strings.saveButton)
    }
}
