/*
 * Computes the running balance of the chosen account into saldoTarjeta, and only for credit
 * accounts.
 */
package com.zenlara.app.ui.manualentry

import androidx.compose.runtime.MutableState
import com.zenlara.app.accounts.CountableExpenses
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.ExpenseRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class CardBalanceLoader(
    private val cuentaElegida: Account?,
    private val expenseRepository: ExpenseRepository,
    private val saldoTarjeta: MutableState<Double?>,
) {
    suspend fun CoroutineScope.loadCardBalance() {
        // Cleared first, so a missing account, a non-credit account or a failed load leaves null
        // and never a stale balance.
        saldoTarjeta.value = null
        val card = cuentaElegida ?: return
        // Only credit accounts show a running balance
        if (card.accountType != "credit") return
        val cardAccountId = card.id
        saldoTarjeta.value =
            try {
                // Keeps only this account's entries that pass CountableExpenses.yaOcurrio. Income
                // adds and every other type subtracts, so an initial balance of 100 with income 50
                // and an expense of 30 gives 120.
                expenseRepository
                    .getAllVisibleForBalance()
                    .filter { it.accountId == cardAccountId && CountableExpenses.yaOcurrio(it) }
                    .sumOf { if (it.type == "income") it.amount else -it.amount }
                    .let { card.initialBalance + it }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed as a failed load.
                throw e
            } catch (_: Exception) {
                null
            }
    }
}
