package com.zenlara.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Expense
import com.zenlara.app.format.MoneyLogAmountFormat

/** Lambda `() -> Unit` que cierra la edición de importe de un gasto si está
 *  abierta, o la abre con los dígitos de su importe actual. */
internal class ToggleEditExpenseAction(
    private val abierto: Boolean,
    private val expense: Expense,
    private val context: Context,
    private val editAmountDigits: MutableState<String>,
    private val editingId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // abierto is captured at construction, so the branch follows the state when the action was
        // built, not the current editingId.
        if (abierto) {
            cerrar(abierto, expense, context, editAmountDigits, editingId)
        } else {
            // Both values are replaced, so digits left over from another expense are discarded
            // when this editor opens.
            editingId.value = expense.id
            editAmountDigits.value = MoneyLogAmountFormat.digitsFor(expense.amount)
        }
    }
}
