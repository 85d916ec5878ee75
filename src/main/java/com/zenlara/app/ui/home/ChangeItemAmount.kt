package com.zenlara.app.ui.home

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.PagoDeLaLista
import java.util.concurrent.CancellationException

/**
 * Cambiar el monto de un ítem en la lista de este payday.
 *
 * Si el ítem está marcado y su tipo registra pago, se desmarca y se vuelve a marcar
 * con el monto nuevo.
 */
internal suspend fun changeItemAmount(
    item: PaydayChecklistItem,
    nuevo: Double,
    userId: String,
    checklistRepository: PaydayChecklistRepository,
    cuentaDelPagoState: MutableState<String?>,
    itemNamesState: MutableState<Map<String, String>>,
    itemsState: MutableState<List<PaydayChecklistItem>>,
    editandoItemState: MutableState<PaydayChecklistItem?>,
    errorState: MutableState<String?>
) {
    try {
        // Only a checked item whose type records a payment needs the unmark and remark cycle;
        // otherwise only the amount changes.
        val registrado = item.checked && PagoDeLaLista.registraPago(item.itemType)
        // Desmarcar lo registrado con el monto viejo.
        val item0 = if (registrado) {
            // Unmarking first undoes what was recorded with the old amount, so the payment is not
            // counted twice.
            PagoDeLaLista.desmarcar(item)
        } else item
        // An item without an id has nothing stored, so only its in-memory copy gets the new
        // amount.
        if (item.id != null) checklistRepository.setAmount(item.id, nuevo)
        // Re-marcar con el monto nuevo.
        val marcado = if (registrado) {
            // Remarks with the new amount, for example 50.0 becomes 65.0, using the current
            // payment account and the item's name, or an empty name if none is known.
            PagoDeLaLista.marcar(
                item0.copy(amount = nuevo), userId,
                cuentaDelPagoState.value,
                itemNamesState.value[item.itemRefId] ?: ""
            )
        } else {
            item0.copy(amount = nuevo)
        }
        itemsState.value = replaceChecklistRow(itemsState.value, item, marcado)
        // The edit dialog closes only on success; on failure it stays open with the error shown.
        editandoItemState.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo cambiar el monto", LogSafe.of(e))
        errorState.value = "No se pudo cambiar el monto."
    }
}
