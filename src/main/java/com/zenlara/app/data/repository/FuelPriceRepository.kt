package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.FuelPrice
import com.zenlara.app.fuel.FuelPricePoint
import io.github.jan.supabase.postgrest.postgrest
import java.time.LocalDate

/**
 * CRUD de la tabla `moneylog_fuel_prices`.
 */
class FuelPriceRepository {
    private val postgrest = SupabaseClientProvider.client.postgrest

    /** Historial completo del usuario. */
    suspend fun getAll(userId: String): List<FuelPrice> {
        // No sort is requested, so callers must not rely on the rows coming back in date order.
        return postgrest.from("moneylog_fuel_prices").select {
            filter { eq("user_id", userId) }
        }.decodeList<FuelPrice>()
    }

    /** Puntos de precio por fecha; las filas con fecha ilegible se descartan. */
    suspend fun points(userId: String): List<FuelPricePoint> = getAll(userId).mapNotNull { row ->
        runCatching { LocalDate.parse(row.effectiveOn) }.getOrNull()
            ?.let { FuelPricePoint(it, row.pricePerLiter) }
    }

    /**
     * Registra un precio a partir de [effectiveOn]. Conflicto sobre
     * (user_id, effective_on): registrar dos veces el mismo día reemplaza el
     * precio anterior (upsert), no duplica.
     */
    suspend fun record(userId: String, effectiveOn: LocalDate, pricePerLiter: Double) {
        postgrest.from("moneylog_fuel_prices").upsert(
            listOf(
                FuelPrice(
                    userId = userId,
                    effectiveOn = effectiveOn.toString(),
                    pricePerLiter = pricePerLiter
                )
            ),
            // Relies on a unique constraint over these two columns; without it the upsert cannot
            // resolve the conflict and a second price for the same day fails instead of replacing
            // the first.
            onConflict = "user_id,effective_on"
        )
    }

    /** Borra el precio registrado para [effectiveOn]. */
    suspend fun deleteByDate(userId: String, effectiveOn: LocalDate) {
        postgrest.from("moneylog_fuel_prices").delete {
            filter {
                eq("user_id", userId)
                // The date is sent as ISO yyyy-MM-dd, the same text record writes, so it matches
                // the stored row exactly.
                eq("effective_on", effectiveOn.toString())
            }
        }
    }

    /**
     * Deletes a single row by its id with no user filter; an unknown id simply removes nothing.
     */
    suspend fun delete(id: String) {
        postgrest.from("moneylog_fuel_prices").delete {
            filter { eq("id", id) }
        }
    }
}
