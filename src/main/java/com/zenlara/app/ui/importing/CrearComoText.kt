/*
 * Composable content lambda that shows the label "Crear como" followed by the stored text.
 */
package com.zenlara.app.ui.importing

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CrearComoText(
    private val texto: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("Crear como $texto")
    }
}
