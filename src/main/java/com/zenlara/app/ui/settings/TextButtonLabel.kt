/*
 * Button label that reads "Entendido" when ajenos is above zero, and "Cancelar" when it is zero or
 * negative.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TextButtonLabel(
    private val ajenos: Int,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (ajenos > 0) "Entendido" else "Cancelar")
    }
}
