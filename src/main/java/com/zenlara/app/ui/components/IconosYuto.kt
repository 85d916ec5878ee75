package com.zenlara.app.ui.components

import com.zenlara.app.R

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
