package com.zenlara.app.fuel

/** Dirección del cambio respecto al precio vigente anterior. */
enum class FuelPriceDirection { UP, DOWN, SAME }
