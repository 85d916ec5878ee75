package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.RecurringExpense

import java.time.LocalDate

// Falls back to primera when the account is missing or has no creation date.
internal fun ColumnScope.recurringAccountDate(
    r: RecurringExpense,
    primera: LocalDate,
    accounts: MutableState<List<Account>>,
    creada: ColumnScope.(Account?) -> LocalDate?,
): LocalDate {
    // A missing accountId or no matching account gives null, which creada receives as is.
    val account = accounts.value.firstOrNull { it.id == r.accountId }
    // creada decides the date; primera is used only when it returns null.
    return creada(account) ?: primera
}
