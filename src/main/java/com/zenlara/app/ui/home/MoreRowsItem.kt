package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Botón "Ver N más" al pie del calendario: muestra cuántas filas se cargan
 * con el próximo toque (hasta 20) y cuántas quedan.
 */
internal class MoreRowsItem(
    private val filasVisibles: MutableState<Int>,
    private val faltan: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on the state object, so the click handler is rebuilt only when a different
        // filasVisibles state is passed in, not each time its value changes.
        val tapVerMas = remember(filasVisibles) { MoreRowsOnClick(filasVisibles) }
        TextButton(
            onClick = tapVerMas,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) {
            // The batch size is capped at 20, so faltan 35 shows "Ver 20 más (quedan 35)" and
            // faltan 7 shows "Ver 7 más (quedan 7)".
            Text("Ver ${minOf(faltan, 20)} más " +
                 "(quedan $faltan)")
        }
    }
}
