/*
 * Save callback for the payday amount dialog. It parses the typed digits and, only when they form
 * a number, launches changeItemAmount with the item and the shared checklist, account, name,
 * editing and error states.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PaydayDialogSaveAction(
    private val scope: CoroutineScope,
    private val digitos: MutableState<String>,
    private val item: PaydayChecklistItem,
    private val userId: String,
    private val checklistRepository: PaydayChecklistRepository,
    private val cuentaDelPago: MutableState<String?>,
    private val itemNames: MutableState<Map<String, String>>,
    private val items: MutableState<List<PaydayChecklistItem>>,
    private val editandoItem: MutableState<PaydayChecklistItem?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val d = MoneyLogAmountFormat.toDoubleOrNull(digitos.value)
        // Input that cannot be parsed does nothing: no error is set and the editing state stays as
        // it is.
        if (d != null) {
            // The update runs in a coroutine, so invoke returns before the item's amount has
            // changed.
            scope.launch {
                changeItemAmount(item, d, userId, checklistRepository, cuentaDelPago, itemNames, items, editandoItem, error)
            }
        }
    }
}
