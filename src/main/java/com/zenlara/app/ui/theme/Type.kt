package com.zenlara.app.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.zenlara.app.R

/**
 * Familia de display para títulos.
 */
val FredokaTitle = FontFamily(
    Font(R.font.fredoka_semibold, weight = FontWeight.SemiBold),
)

/** FredokaTitle under the name some screens use. */
@get:JvmName("getFredokaTitleFamily")
val fredokaTitle = FredokaTitle
