package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Filter chip that opens a dropdown menu of options; picking one runs its action and closes the menu.
@Composable
internal fun MenuDeFiltro(
    texto: String,
    activo: Boolean,
    opciones: List<Pair<String, () -> Unit>>
) {
    // Starts closed and survives recomposition; the chip's highlight depends only on activo, not
    // on whether the menu is open.
    var abierto by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the chip, so the menu opens at the chip's position.
    Box(modifier = Modifier.padding(end = 6.dp)) {
        FilterChip(
            selected = activo,
            onClick = { abierto = true },
            label = { Text("$texto ▾") }
        )
        // Tapping outside the menu or pressing back closes it without running any action.
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            opciones.forEach { (etiqueta, accion) ->
                DropdownMenuItem(
                    text = { Text(etiqueta) },
                    onClick = {
                        accion()
                        abierto = false
                    }
                )
            }
        }
    }
}
