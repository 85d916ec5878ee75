/*
 * Saves a per-litre fuel price in two places: the price_per_liter column of one moneylog_expenses
 * row on Supabase, then FuelPriceRepository under the date FuelPriceSchedule derives from the
 * given date. Any failure is logged and shown through the caller's error state.
 */
package com.zenlara.app.ui.classification

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.repository.FuelPriceRepository
import com.zenlara.app.data.repository.HistorialCompartido
import com.zenlara.app.fuel.FuelPriceSchedule
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast

import io.github.jan.supabase.postgrest.postgrest

import java.time.LocalDate
import java.util.concurrent.CancellationException

suspend fun saveFuelPrice(
    userId: String,
    date: LocalDate,
    price: Double,
    context: Context,
    expenseId: String,
    error: MutableState<String?>,
) {
    try {
        // The row update runs first and is not undone if record later throws, so an error message
        // can follow a price already written.
        SupabaseClientProvider.client.postgrest.from("moneylog_expenses").update(
            { set("price_per_liter", price) },
        ) { filter { eq("id", expenseId) } }
        HistorialCompartido.invalidar()
        // Also record the price for the effective date
        FuelPriceRepository().record(
            userId,
            FuelPriceSchedule.currentEffectiveDate(date),
            price,
        )
        MoneyLogToast.saved(context)
    } catch (e: CancellationException) {
        // Rethrown so cancelling the calling coroutine is not reported as a failed save.
        throw e
    } catch (e: Exception) {
        android.util.Log.e("MoneyLog", "No se pudo guardar el precio del litro", LogSafe.of(e))
        error.value = "No se pudo guardar el precio del litro."
    }
}
