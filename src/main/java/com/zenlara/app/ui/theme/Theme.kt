/*
 * Builds a fixed light Material 3 color scheme from five public lilac and white colors and applies
 * it through MoneyLogTheme. The colors stay public so screens can use them directly, while the
 * scheme itself is private.
 */
package com.zenlara.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta: lila (primario), blanco y lila claro.
val MoneyLogPrimary = Color(0xFF9870F0)
val MoneyLogPrimaryDeep = Color(0xFF201050) // lila oscuro — secundario y texto/íconos
val MoneyLogPrimaryLight = Color(0xFFD8D0F8) // lila claro — containers
val MoneyLogWhite = Color(0xFFFFFFFF)
val MoneyLogSoftWhite = Color(0xFFF8F8F8) // blanco suave — fondo

/**
 * Each role from onPrimaryContainer to onSurfaceVariant uses the deep lilac, and both containers
 * plus surfaceVariant use the light lilac, so editing one constant changes several roles at once.
 */
private val MoneyLogColorScheme =
    lightColorScheme(
        primary = MoneyLogPrimary,
        onPrimary = MoneyLogWhite,
        primaryContainer = MoneyLogPrimaryLight,
        onPrimaryContainer = MoneyLogPrimaryDeep,
        // Secundario lila oscuro; terciario igual que el primario.
        secondary = MoneyLogPrimaryDeep,
        onSecondary = MoneyLogWhite,
        secondaryContainer = MoneyLogPrimaryLight,
        onSecondaryContainer = MoneyLogPrimaryDeep,
        tertiary = MoneyLogPrimary,
        onTertiary = MoneyLogWhite,
        background = MoneyLogSoftWhite,
        onBackground = MoneyLogPrimaryDeep,
        surface = MoneyLogWhite,
        onSurface = MoneyLogPrimaryDeep,
        surfaceVariant = MoneyLogPrimaryLight,
        onSurfaceVariant = MoneyLogPrimaryDeep,
        outline = MoneyLogPrimary,
    )

@Composable
fun MoneyLogTheme(content: @Composable () -> Unit) {
    // Only colorScheme is passed, so typography, shapes and any unset color roles, such as error,
    // keep Material defaults.
    MaterialTheme(colorScheme = MoneyLogColorScheme, content = content)
}
