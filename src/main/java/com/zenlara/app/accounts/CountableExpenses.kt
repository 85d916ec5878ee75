package com.zenlara.app.accounts

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import java.time.Instant

/**
 * Subconjunto de gastos que cuentan para los balances: los que no tienen cuenta o pertenecen a una
 * cuenta visible.
 *
 * En el balance total, un registro programado con fecha futura no se cuenta hasta que ocurre.
 */
object CountableExpenses {

    fun of(expenses: List<Expense>, accounts: List<Account>): List<Expense> {
        // Accounts with a null id are skipped, so their expenses never count.
        val visibleAccountIds = accounts.mapNotNull { account -> account.id }.toSet()
        return expenses.filter { expense ->
            val accountId = expense.accountId
            accountId == null || accountId in visibleAccountIds
        }
    }

    fun totalBalance(expenses: List<Expense>, accounts: List<Account>): Double {
        // Every listed account's initial balance is added, whether or not it has expenses.
        val initialBalances = accounts.sumOf { account -> account.initialBalance }
        val ledgerDelta = of(expenses, accounts)
            .filter { expense -> yaOcurrio(expense) }
            .sumOf { expense ->
                if (expense.type == "income") expense.amount else -expense.amount
            }
        return initialBalances + ledgerDelta
    }

    /**
     * A record timed exactly at the current instant counts as having occurred.
     */
    fun yaOcurrio(expense: Expense, ahora: Instant = Instant.now()): Boolean =
        !Timestamps.parse(expense.occurredAt).isAfter(ahora)
}
