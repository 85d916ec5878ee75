/*
 * Fetches a user's fuel price points by delegating straight to the repository.
 */
package com.zenlara.app.ui.fuel

import com.zenlara.app.data.repository.FuelPriceRepository
import com.zenlara.app.fuel.FuelPricePoint

private suspend fun loadPoints(repository: FuelPriceRepository, userId: String): List<FuelPricePoint> =
    repository.points(userId)
