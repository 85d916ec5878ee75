package com.zenlara.app.ui.theme

import androidx.compose.ui.graphics.Color

val MoneyLogDanger = Color(0xFFD32F2F) // rojo — acciones que borran
val MoneyLogTextMuted = Color(0xFF8A80A8) // lila grisáceo — texto e íconos secundarios

// Los mismos colores con el nombre en minúscula que usan varias pantallas.
val moneyLogPrimary = MoneyLogPrimary
val moneyLogPrimaryDeep = MoneyLogPrimaryDeep
val moneyLogPrimaryLight = MoneyLogPrimaryLight
val moneyLogWhite = MoneyLogWhite
val moneyLogSoftWhite = MoneyLogSoftWhite
