package com.zenlara.app.ui.home

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.PagoDeLaLista
import java.util.concurrent.CancellationException

/**
 * Marca o desmarca una fila de la lista. Las filas que registran pago
 * pasan por PagoDeLaLista; las demas solo cambian su casilla.
 */
internal suspend fun toggleChecklistItem(
    item: PaydayChecklistItem,
    checked: Boolean,
    userId: String,
    checklistRepository: PaydayChecklistRepository,
    cuentaDelPago: MutableState<String?>,
    itemNames: MutableState<Map<String, String>>,
    items: MutableState<List<PaydayChecklistItem>>,
    error: MutableState<String?>,
) {
    try {
        // Rows that do not record a payment only flip their check mark, and a row without an id is
        // updated on screen but not stored.
        val updated = if (!PagoDeLaLista.registraPago(item.itemType)) {
            item.id?.let { id ->
                checklistRepository.setChecked(id, checked)
            }
            item.copy(checked = checked)
        } else if (checked) {
            // Checking a paying row goes through PagoDeLaLista with the current payment account
            // and the item name, empty if unknown.
            PagoDeLaLista.marcar(
                item = item,
                userId = userId,
                cuentaId = cuentaDelPago.value,
                nombre = itemNames.value[item.itemRefId].orEmpty(),
            )
        } else {
            PagoDeLaLista.desmarcar(item)
        }
        items.value = replaceChecklistRow(items.value, item, updated)
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation is not reported as an update failure.
        throw cancelled
    } catch (exception: Exception) {
        Log.e("MoneyLog", "No se pudo actualizar", LogSafe.of(exception))
        error.value = "No se pudo actualizar."
    }
}

/**
 * [rows] with [item] replaced by [updated]. Rows are matched by id; a row without an id is matched
 * only as the same row object, so other rows without one keep their data.
 */
internal fun replaceChecklistRow(
    rows: List<PaydayChecklistItem>,
    item: PaydayChecklistItem,
    updated: PaydayChecklistItem,
): List<PaydayChecklistItem> = rows.map { current ->
    val same = if (item.id != null) current.id == item.id else current === item
    if (same) updated else current
}
