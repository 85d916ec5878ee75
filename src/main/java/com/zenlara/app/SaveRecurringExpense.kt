/*
 * Saves one recurring expense built from Compose form state, then clears the form on success or
 * shows an error on failure.
 */
package com.zenlara.app

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.logging.LogSafe
import java.util.concurrent.CancellationException

private suspend fun saveRecurringExpense(
    repository: RecurringExpenseRepository,
    userId: String,
    amount: Double,
    d: Int,
    error: MutableState<String?>,
    name: MutableState<String>,
    isVariable: MutableState<Boolean>,
    added: MutableState<List<String>>,
    amountDigits: MutableState<String>,
    day: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        // Clears any earlier message so a stale error never shows beside a successful save.
        error.value = null
        repository.add(
            RecurringExpense(
                user_id = userId,
                name = name.value.trim(),
                amount = amount,
                day_of_month = d,
                is_variable = isVariable.value
            )
        )
        // Appends the same trimmed name that was stored; assigning a new list lets observers see
        // the change.
        added.value = added.value + name.value.trim()
        name.value = ""
        amountDigits.value = ""
        day.value = ""
        isVariable.value = false
    } catch (e: CancellationException) {
        // Rethrows cancellation so the coroutine stops instead of showing a save error.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(e))
        error.value = "No se pudo guardar."
    } finally {
        // Runs after success, failure and cancellation, so the saving flag is always cleared.
        saving.value = false
    }
}
