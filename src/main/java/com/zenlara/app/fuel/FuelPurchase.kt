package com.zenlara.app.fuel

import java.time.LocalDate

/** Compra de combustible, reconstruida como importe ÷ precio por litro. */
data class FuelPurchase(val on: LocalDate, val amount: Double, val pricePerLiter: Double) {
    /**
     * A non-positive price gives 0 liters instead of dividing by zero or going negative.
     */
    val liters: Double get() = if (pricePerLiter > 0) amount / pricePerLiter else 0.0
}
