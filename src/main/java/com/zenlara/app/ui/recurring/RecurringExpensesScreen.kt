package com.zenlara.app.ui.recurring

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.RecurringExpenseAmountRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.recurring.CobrosPorConfirmar
import java.time.YearMonth

/**
 * Recarga la pestaña de recurrentes: las reglas del usuario, el mes del último cobro ligado a cada
 * una (de los movimientos, con la base local de [locationContext]), las cuentas y los montos
 * anotados de los recurrentes variables.
 */
internal suspend fun refreshRecurringExpenses(
    repository: RecurringExpenseRepository,
    userId: String?,
    locationContext: Context,
    accountRepository: AccountRepository,
    itemsState: MutableState<List<RecurringExpense>>,
    ultimosCobrosState: MutableState<Map<String, YearMonth>>,
    accountsState: MutableState<List<Account>>,
    recordedAmountsState: MutableState<Map<String, Map<YearMonth, Double>>>,
) {
    userId ?: return
    itemsState.value = repository.getAll(userId)
    accountsState.value = accountRepository.getAllVisible()
    val gastos = ExpenseRepository(DatabaseProvider.get(locationContext)).getAllForBalance(userId)
    ultimosCobrosState.value = CobrosPorConfirmar.ligados(gastos)
        .mapValues { (_, fechas) -> YearMonth.from(fechas.max()) }
    recordedAmountsState.value = RecurringExpenseAmountRepository().byExpenseAndMonth(userId)
}
