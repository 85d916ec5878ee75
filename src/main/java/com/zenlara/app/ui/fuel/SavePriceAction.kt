/*
 * No-argument callback that saves a litre price, parsed before it is called, for effectiveOn and
 * then refreshes the panel. When the parsed value is null it returns before touching any state.
 * Otherwise it raises saving, records the price in a coroutine, clears the typed text and reloads
 * points and purchases. Only a failed record sets the user-facing error, and saving is lowered in
 * the finally block on every path.
 */
package com.zenlara.app.ui.fuel

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.FuelPriceRepository
import com.zenlara.app.fuel.FuelPricePoint
import com.zenlara.app.fuel.FuelPurchase
import com.zenlara.app.logging.LogSafe
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Guarda el precio del litro para la fecha elegida y actualiza el panel. */
internal class SavePriceAction(
    private val parsed: Double?,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val repository: FuelPriceRepository,
    private val userId: String,
    private val effectiveOn: LocalDate,
    private val context: Context,
    private val points: MutableState<List<FuelPricePoint>>,
    private val purchases: MutableState<List<FuelPurchase>>,
    private val priceText: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // parsed is fixed when the action is built, so a null makes the click do nothing and
        // leaves saving unchanged.
        val price = parsed ?: return
        setSaving(saving, true)
        scope.launch {
            try {
                repository.record(userId, effectiveOn, price)
                // Cleared once the save succeeds, so on failure the user keeps the typed value; a
                // failed reload is only logged, since the price is stored.
                priceText.setPriceText("")
                try {
                    reload(repository, userId, context, points, purchases)
                } catch (e: CancellationException) {
                    // Cancellation during the reload is rethrown here and again by the outer
                    // handler, so it still ends the coroutine and is not logged.
                    throw e
                } catch (e: Exception) {
                    Log.e("MoneyLog", "No se pudo leer el precio del combustible", LogSafe.of(e))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("MoneyLog", "No se pudo guardar el precio", LogSafe.of(e))
                error.setError("No se pudo guardar el precio.")
            } finally {
                // Lowered on success, failure and cancellation alike.
                setSaving(saving, false)
            }
        }
    }
}
