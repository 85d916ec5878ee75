/*
 * Loads the account settings data by handing the repositories, the user id and every screen state
 * holder to refresh, which is expected to fill them.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenlara.app.accounts.SaldoAlCorte
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.recurring.PaydaySlotShares

/**
 * Private and top-level, so it is visible only inside this file, and it adds no work beyond
 * refresh. Results come back only through the MutableState holders, not a return value, so any
 * composable reading those states recomposes when they change.
 */
private suspend fun loadAccountsSettings(
    repository: AccountRepository, expenseRepository: ExpenseRepository,
    userId: String,
    accounts: MutableState<List<Account>>,
    movimientosPorCuenta: MutableState<Map<String, Pair<Int, Int>>>,
    currentBalances: MutableState<Map<String, Double>>,
    estadosAlCorte: MutableState<Map<String, SaldoAlCorte.Estado>>,
    schedule: MutableState<PaymentSchedule?>,
    myGroups: MutableState<List<JointGroup>>,
    totalRecurringMonthly: MutableState<Double>,
    shares: MutableState<PaydaySlotShares.Shares?>,
    avgPaydayIncome: MutableState<Double>,
) {
    // The twelve arguments are passed in the same order they are received.
    refresh(
        repository,
        expenseRepository,
        userId,
        accounts,
        movimientosPorCuenta,
        currentBalances,
        estadosAlCorte,
        schedule,
        myGroups,
        totalRecurringMonthly,
        shares,
        avgPaydayIncome
    )
}
