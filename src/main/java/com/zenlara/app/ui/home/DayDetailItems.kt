/*
 * Builds the lazy-list content for a day's detail dialog, with one editable row for each expense
 * in transactions. Every row receives the same shared mutable state, including editingId,
 * editAmountDigits, balances, recurring items and error, so a row can read and write state that
 * the other rows also see. Each row also gets a close callback that clears editingId and can first
 * warn about unsaved digits. The function returns a lambda, so the items are added only when a
 * lazy list invokes it.
 */
package com.zenlara.app.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.Strings
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Contenido de la lista del diálogo de día: una fila editable por cada
 * movimiento del día.
 */
internal fun dayDetailItems(
    transactions: MutableState<List<Expense>>,
    userId: String,
    accountId: String,
    categoryNames: MutableState<Map<String, String>>,
    accounts: MutableState<List<Account>>,
    editingId: MutableState<String?>,
    context: Context,
    editAmountDigits: MutableState<String>,
    strings: Strings,
    scope: CoroutineScope,
    repository: ExpenseRepository,
    onChanged: () -> Unit,
    cuentasDelAmbito: Set<String>,
    date: LocalDate,
    accountBalances: MutableState<Map<String, Double>>,
    globalBalance: MutableState<Double?>,
    recurringHere: MutableState<List<RecurringExpense>>,
    error: MutableState<String?>,
): LazyListScope.() -> Unit = {
    items(transactions.value) { tx ->
        // Cierra la edición de esta fila; con [avisar] advierte si el monto
        // editado quedó sin guardar.
        fun cerrar(avisar: Boolean) {
            // The edited digits are compared with MoneyLogAmountFormat.digitsFor(tx.amount), so
            // closing with unchanged digits stays silent even when the warning is requested.
            if (avisar && editAmountDigits.value != MoneyLogAmountFormat.digitsFor(tx.amount)) {
                MoneyLogToast.show(context, "No se guardó nada: toca Guardar para quedarte con los cambios.")
            }
            // The shared editingId is cleared whether or not the warning toast was shown.
            editingId.value = null
        }
        // categoryNames and accounts are passed as their current values, while the other
        // MutableState holders are passed whole so the row can update them.
        DayDetailEditableRow(
            tx = tx,
            userId = userId,
            accountId = accountId,
            categoryNames = categoryNames.value,
            accounts = accounts.value,
            editingId = editingId,
            editAmountDigits = editAmountDigits,
            onClose = { avisar -> cerrar(avisar) },
            strings = strings,
            scope = scope,
            repository = repository,
            onChanged = onChanged,
            cuentasDelAmbito = cuentasDelAmbito,
            date = date,
            transactions = transactions,
            accountBalances = accountBalances,
            globalBalance = globalBalance,
            recurringHere = recurringHere,
            error = error,
        )
    }
}
