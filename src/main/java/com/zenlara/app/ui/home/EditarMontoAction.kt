/*
 * Puts one recurring expense into amount-edit mode. It records the expense's id and seeds the
 * digit buffer from its current amount, which ActualizarDigitosAction then overwrites as the user
 * types.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.format.MoneyLogAmountFormat

// Abre la edición del monto de un recurrente.
internal class EditarMontoAction(
    private val id: String,
    private val item: RecurringExpense,
    private val editingAmountFor: MutableState<String?>,
    private val editingAmountDigits: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingAmountFor.value = id
        editingAmountDigits.value = MoneyLogAmountFormat.digitsFor(item.amount)
    }
}
