package com.zenlara.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlara.app.ui.theme.MoneyLogPrimary

// Renderiza un grafito o 3D por emoji; si no hay recurso para el emoji se muestra el emoji como texto.

/** Grafito por emoji, tintado [tint]; si no hay recurso para [emoji] cae al emoji a texto. */
@Composable
fun IconoLinea(
    emoji: String,
    size: Dp = 20.dp,
    tint: Color = MoneyLogPrimary,
    modifier: Modifier = Modifier,
) {
    // A null id means the emoji has no line resource.
    val resId = IconosYuto.linea(emoji)
    if (resId != null) {
        Icon(painter = painterResource(resId), contentDescription = null,
            modifier = modifier.size(size), tint = tint)
    } else {
        // Scaled to 0.8 of the box so the emoji roughly fills it: 20.dp gives 16.sp.
        Text(text = emoji, fontSize = (size.value * 0.8f).sp, modifier = modifier)
    }
}

/** 3D por emoji a su color nativo; si no hay, cae al grafito / emoji. */
@Composable
fun Icono3D(
    emoji: String,
    size: Dp = 36.dp,
    modifier: Modifier = Modifier,
) {
    val resId = IconosYuto.tresD(emoji)
    if (resId != null) {
        Image(painter = painterResource(resId), contentDescription = null,
            modifier = modifier.size(size))
    } else {
        // Keeps the requested size but takes the line icon's default MoneyLogPrimary tint.
        IconoLinea(emoji, size, modifier = modifier)
    }
}
