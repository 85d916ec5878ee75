package com.zenlara.app.ui.joint

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Etiqueta del botón de acción de un miembro. */
internal class MemberActionButtonLabel(private val actionLabel: String) {
    /**
     * This is a RowScope extension, so it can only be called inside a Row, such as a button's
     * content.
     */
    @Composable
    fun RowScope.Content() {
        Text(actionLabel)
    }
}
