/*
 * No-argument callback that raises the saving flag and then, in a coroutine on the given scope,
 * deletes the stored price for the trend's current effective date and reloads points and
 * purchases. Any failure other than cancellation is logged and reported through error.
 */
package com.zenlara.app.ui.fuel

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.FuelPriceRepository
import com.zenlara.app.fuel.FuelPricePoint
import com.zenlara.app.fuel.FuelPriceTrend
import com.zenlara.app.fuel.FuelPurchase
import com.zenlara.app.logging.LogSafe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Elimina el precio actual y vuelve a cargar el panel. */
internal class DeletePriceAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val repository: FuelPriceRepository,
    private val userId: String,
    private val trend: FuelPriceTrend.Result,
    private val context: Context,
    private val points: MutableState<List<FuelPricePoint>>,
    private val purchases: MutableState<List<FuelPurchase>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSaving(saving, true)
        scope.launch {
            try {
                // The date comes from the trend passed in at construction, so the action deletes
                // the price that was current when it was built.
                repository.deleteByDate(userId, trend.current.effectiveOn)
                reload(repository, userId, context, points, purchases)
            } catch (e: CancellationException) {
                // Rethrown before the generic catch, so cancelling the scope is not logged or
                // shown as a failed delete.
                throw e
            } catch (e: Exception) {
                Log.e("MoneyLog", "No se pudo borrar el precio", LogSafe.of(e))
                error.setError("No se pudo borrar el precio.")
            } finally {
                // Runs after success, failure and cancellation alike, so saving always drops back
                // to false.
                setSaving(saving, false)
            }
        }
    }
}
