/*
 * Holds one composable lambda that draws the filled Delete icon with a Spanish accessibility
 * label. It is kept as an object field so the same instance can be reused instead of being
 * rebuilt.
 */
package com.zenlara.app.ui.classification

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$ClassificationScreenKt` {
    // Icono de borrado reutilizado por la pantalla de clasificación.
    internal val lambda_1: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Delete, contentDescription = "Borrar este movimiento")
    }
}
