/*
 * Handles the confirm click for deleting an account. It implements () -> Unit, so an instance can
 * be passed straight in as a click callback. It first clears the pending-account state and then,
 * only when the account has an id, launches an AccountDeleteCoroutine on the given scope. Every
 * piece of screen state it holds is forwarded unchanged to that coroutine, which does the deleting
 * and reloading.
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
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountDeleteClickHandler(
    private val cuenta: Account,
    private val scope: CoroutineScope,
    private val cuentaABorrarState: MutableState<Account?>,
    private val expenseRepository: ExpenseRepository,
    private val repository: AccountRepository,
    private val context: Context,
    private val selectedIdState: MutableState<String?>,
    private val userId: String,
    private val accountsState: MutableState<List<Account>>,
    private val movimientosPorCuentaState: MutableState<Map<String, Pair<Int, Int>>>,
    private val currentBalancesState: MutableState<Map<String, Double>>,
    private val estadosAlCorteState: MutableState<Map<String, SaldoAlCorte.Estado>>,
    private val scheduleState: MutableState<PaymentSchedule?>,
    private val myGroupsState: MutableState<List<JointGroup>>,
    private val totalRecurringMonthlyState: MutableState<Double>,
    private val sharesState: MutableState<PaydaySlotShares.Shares?>,
    private val avgPaydayIncomeState: MutableState<Double>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val id = cuenta.id
        // Cleared before launching, so the pending account is gone at once, even when the id is
        // null or the later deletion fails.
        cuentaABorrarState.value = null
        // An account without an id is never deleted, and the click then only clears the pending
        // state. launch returns immediately, and the deletion runs on scope and stops if scope is
        // cancelled.
        if (id != null) scope.launch {
            AccountDeleteCoroutine(
                expenseRepository,
                id,
                repository,
                context,
                selectedIdState,
                userId,
                accountsState,
                movimientosPorCuentaState,
                currentBalancesState,
                estadosAlCorteState,
                scheduleState,
                myGroupsState,
                totalRecurringMonthlyState,
                sharesState,
                avgPaydayIncomeState,
                errorState,
            ).invoke()
        }
    }
}
