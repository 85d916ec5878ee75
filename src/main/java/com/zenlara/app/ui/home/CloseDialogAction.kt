/*
 * Wraps a closeDialog call as a no-argument function object, so the captured dialog state and
 * expense are passed along unchanged whenever it is invoked.
 */
package com.zenlara.app.ui.home

import com.zenlara.app.data.model.Expense

internal class CloseDialogAction(
    private val abierto: Boolean,
    private val expense: Expense,
    private val context: android.content.Context,
    private val editAmountDigits: androidx.compose.runtime.MutableState<String>,
    private val editingId: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() = closeDialog(
        abierto, expense, context, editAmountDigits, editingId,
    )
}
