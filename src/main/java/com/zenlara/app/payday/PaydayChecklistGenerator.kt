package com.zenlara.app.payday

import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.planning.MonthlyObligations
import com.zenlara.app.savings.SavingsSuggestion
import java.time.LocalDate

object PaydayChecklistGenerator {

    fun goalItems(suggestions: List<SavingsSuggestion>): List<ChecklistCandidate> =
        suggestions.map {
            ChecklistCandidate("savings_goal", it.goalId, it.goalName, it.suggestedAmount)
        }

    /**
     * Pending debts owed by me. If due on or before [today], suggest the full remaining balance.
     * Otherwise, suggest the debt's monthly share divided across the paydays of a month.
     */
    fun debtItems(
        debts: List<InformalDebt>,
        paidByDebtId: Map<String, Double>,
        paydaysPerMonth: Double,
        today: LocalDate = LocalDate.now(),
    ): List<ChecklistCandidate> {
        return debts
            .filter { it.direction == "owed_by_me" && it.status == "pending" }
            .mapNotNull { debt ->
                val id = debt.id ?: return@mapNotNull null
                // A debt with no recorded payments counts as nothing paid.
                val paid = paidByDebtId[id] ?: 0.0
                // A due date that fails to parse is treated like a missing due date.
                val dueDate = debt.dueDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                val pay = when {
                    // A debt that is due or overdue gets its whole unpaid remainder, never
                    // negative. Any other debt gets its MonthlyObligations monthly share divided
                    // by paydaysPerMonth, with the divisor floored at 1; for example, a share of
                    // 100 with 2 paydays gives 50.
                    dueDate != null && !dueDate.isAfter(today) ->
                        (debt.amount - paid).coerceAtLeast(0.0)
                    else -> MonthlyObligations.monthlyShareFor(debt, paid, today) / paydaysPerMonth.coerceAtLeast(1.0)
                }
                // Debts with nothing left to pay are dropped from the list.
                if (pay <= 0.0) return@mapNotNull null
                val label = if (debt.description.isNullOrBlank()) debt.personName else "${debt.personName} — ${debt.description}"
                ChecklistCandidate("debt", id, label, pay)
            }
    }
}
