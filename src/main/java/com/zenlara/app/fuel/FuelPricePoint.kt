package com.zenlara.app.fuel

import java.time.LocalDate

/** Un precio publicado, con la fecha desde la que rige. */
data class FuelPricePoint(val effectiveOn: LocalDate, val pricePerLiter: Double)
