package com.zenlara.app.ui.components

import com.zenlara.app.R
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

/**
 * Tabla única emoji -> id de drawable.
 */
internal object IconosYuto {

    private fun limpio(emoji: String) = emoji.replace("\ufe0f", "").trim()

    /** Ícono de línea fina para el emoji, o null si no tiene. */
    fun linea(emoji: String): Int? = when (limpio(emoji)) {
        "🏦" -> R.drawable.ic_ph_bank
        "🔄" -> R.drawable.ic_ph_arrows_left_right
        "🔔" -> R.drawable.ic_ph_bell
        "🔁" -> R.drawable.ic_ph_repeat
        "⛽" -> R.drawable.ic_ph_gas_pump
        "🏷" -> R.drawable.ic_ph_tag
        "✅" -> R.drawable.ic_ph_check_circle
        "💬" -> R.drawable.ic_ph_chat_circle
        "💰" -> R.drawable.ic_ph_coins
        "📷" -> R.drawable.ic_ph_camera
        "✨" -> R.drawable.ic_ph_sparkle
        "🌙" -> R.drawable.ic_ph_moon
        "💸" -> R.drawable.ic_ph_hand_coins
        "✍" -> R.drawable.ic_ph_pencil_simple
        "🧾" -> R.drawable.ic_ph_receipt
        "🔥" -> R.drawable.ic_ph_fire
        "💳" -> R.drawable.ic_ph_credit_card
        else -> null
    }

    /** Ícono 3D para el emoji, o null si no tiene. */
    fun tresD(emoji: String): Int? = when (limpio(emoji)) {
        "📅" -> R.drawable.ic_3d_calendar
        "⚡" -> R.drawable.ic_3d_high_voltage
        "★" -> R.drawable.ic_3d_star
        "🏦" -> R.drawable.ic_3d_bank
        "🔥" -> R.drawable.ic_3d_fire
        "💼" -> R.drawable.ic_3d_briefcase
        "🎯" -> R.drawable.ic_3d_bullseye
        "🔋" -> R.drawable.ic_3d_battery
        "🔒" -> R.drawable.ic_3d_locked
        "⭐" -> R.drawable.ic_3d_star
        "↩" -> R.drawable.ic_3d_right_arrow_curving_left
        else -> null
    }
}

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
