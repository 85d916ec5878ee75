package com.zenlara.app.ui.savings

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.data.repository.SavingsGoalRepository
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.planning.MonthlyObligations
import com.zenlara.app.savings.PercentSavingsGoal
import java.time.YearMonth
import java.util.concurrent.CancellationException

// Recarga cuentas, calendario de pagos, metas, preferencias, el desglose de
// compromisos y el plan del %.
internal suspend fun refresh(
    accountRepo: AccountRepository,
    userId: String,
    expenseRepo: ExpenseRepository,
    goalRepo: SavingsGoalRepository,
    accounts: MutableState<List<Account>>,
    paymentSchedule: MutableState<PaymentSchedule?>,
    goals: MutableState<List<Pair<SavingsGoal, Double>>>,
    dataHasIncome: MutableState<Boolean>,
    percentGoal: MutableState<Double?>,
    windowMonths: MutableState<Int>,
    percentAccountId: MutableState<String?>,
    breakdown: MutableState<MonthlyObligations.Breakdown?>,
    plan: MutableState<PercentSavingsGoal.Plan?>,
    percentMonthlyContributed: MutableState<Double>,
) {
    accounts.value = accountRepo.getAllVisible()
    // Si falla la lectura del calendario de pagos, queda en null en vez de
    // tumbar la pantalla.
    paymentSchedule.value = try {
        PaymentScheduleRepository().get(userId)
    } catch (e: Exception) {
        null
    }

    val txs = expenseRepo.getAllVisibleForBalance()
    // las metas se ordenan por prioridad
    val goalList = goalRepo.getAll(userId).sortedBy { it.priority }
    val contributed = goalList.map { g ->
        // total aportado por meta; una meta sin id cuenta 0
        g to (g.id?.let { goalRepo.contributedSoFar(it) } ?: 0.0)
    }
    // This must be assigned before the breakdown and the monthly sum, which both read goals.value
    // instead of the local list.
    goals.value = contributed
    val income = PercentSavingsGoal.monthlyIncome(txs)
    // This is true when at least one month has positive income, and false when there are no
    // transactions.
    dataHasIncome.value = income.values.any { it > 0.0 }

    // Plan del %
    val prefs = try {
        UserPreferencesRepository().get(userId)
    } catch (e: Exception) {
        null
    }
    percentGoal.value = prefs?.savingsPercentGoal
    // With no preferences, or a failed read, the window is 3 months.
    windowMonths.value = prefs?.savingsPercentWindowMonths ?: 3
    percentAccountId.value = prefs?.savingsPercentAccountId
    // The month is read once so the breakdown, the plan and the checklist lookup all use the same
    // month, even across a month boundary.
    val currentMonth = YearMonth.now()
    // El desglose de compromisos no es crítico; si falla se loguea y queda en null.
    breakdown.value = try {
        val recurring = RecurringExpenseRepository().getAll(userId)
        val debtRepo = InformalDebtRepository()
        val debts = debtRepo.getAll(userId)
        // total girado por préstamo, para el saldo vivo del desglose; si falla
        // alguna lectura, todas las deudas pesan completas
        val debtPaid = try {
            // If any single paidSoFar read throws, the whole map is dropped rather than kept
            // partial, so every debt then counts at its full amount.
            debts.mapNotNull { it.id }.associateWith { debtRepo.paidSoFar(it) }
        } catch (e: Exception) {
            emptyMap()
        }
        // Préstamos visibles, para sumarlos en el desglose.
        val loans = LoanRepository().getAllVisible()
        // lo aportado hasta ahora por meta, por id
        val savedSoFar = goals.value.mapNotNull { (g, v) -> g.id?.let { it to v } }.toMap()
        MonthlyObligations.of(recurring, debts, debtPaid, goals.value.map { it.first }, savedSoFar, loans = loans)
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudieron calcular los compromisos", LogSafe.of(e))
        null
    }
    // With no percent goal the fraction is 0.0, so a plan is still built from the income.
    plan.value = PercentSavingsGoal.planFor(
        percent = percentGoal.value ?: 0.0,
        monthlyIncome = income,
        month = currentMonth,
        months = windowMonths.value,
    )
    // Con meta en %, lo contribuido del mes sale del checklist; si no, es lo
    // aportado en el mes a cada meta.
    percentMonthlyContributed.value = if (percentGoal.value != null) {
        try {
            PaydayChecklistRepository()
                .getDelMes(userId, "percent_goal", currentMonth)
                .let { PercentSavingsGoal.markedInPaydays(it, currentMonth) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled refresh stops here instead of being turned
            // into 0.0 by the general catch below.
            throw e
        } catch (e: Exception) {
            0.0
        }
    } else {
        goals.value.sumOf { (g, _) ->
            // Suma del contribuido en el mes por meta: una que falle no debe tirar la pantalla.
            g.id?.let {
                try {
                    // A failed read for one goal adds 0.0 and leaves the other goals' sums intact.
                    goalRepo.contributedInMonth(it, currentMonth)
                } catch (e: Exception) {
                    0.0
                }
            } ?: 0.0
        }
    }
}
