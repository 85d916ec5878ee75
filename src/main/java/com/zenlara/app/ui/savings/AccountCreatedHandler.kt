package com.zenlara.app.ui.savings

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account

/**
 * Runs once a new account is created. It closes the dialog, adds the account and selects it.
 */
private class AccountCreatedHandler(
    private val creandoCuentaPorcentaje: MutableState<Boolean>,
    private val accounts: MutableState<List<Account>>,
    private val savingsAccountId: MutableState<String>
) : (Account) -> Unit {
    override fun invoke(creada: Account) {
        `SavingsGoalsScreen$lambda$71`(
            creandoCuentaPorcentaje,
            false
        )
        // Appends to the current list, so existing order is kept. A repeated id is added again,
        // not merged.
        `SavingsGoalsScreen$lambda$8`(
            accounts,
            `SavingsGoalsScreen$lambda$7`(accounts) + creada
        )
        // Selects the new account so the menu shows it as the chosen one without a second pick.
        `SavingsGoalsScreen$lambda$65`(
            savingsAccountId,
            creada.id
        )
    }
}
