/*
 * Renders the filled delete icon as a composable function object, with its content description
 * taken from the strings' delete label for accessibility services.
 */
package com.zenlara.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenlara.app.i18n.Strings

internal class DeleteIcon(
    private val strings: Strings,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = strings.deleteLabel,
        )
    }
}
