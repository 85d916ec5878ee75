package com.zenlara.app.savings

import com.zenlara.app.data.model.InformalDebt
import kotlin.ranges.coerceAtLeast

/**
 * Pure math for the informal-debt ledger: what is still owed on an
 * obligation after payments, and the two sides of the ledger — what
 * you owe others vs. what others owe you. Nothing here touches Android
 * or the repository.
 */
object DebtTotals {

    data class Totals(val owedByMe: Double, val owedToMe: Double) {
        val net: Double get() = owedToMe - owedByMe
    }

    /**
     * Amount still owed on a debt, given what has been paid against it.
     * Never negative: an overpayment reads as fully settled, not as
     * being owed a refund.
     */
    fun remaining(debt: InformalDebt, paidSoFar: Double): Double =
        (debt.amount - paidSoFar).coerceAtLeast(0.0)

    /**
     * Totals both sides of the ledger in one pass. Only `pending`
     * debts count; any other status is dropped entirely, so it never
     * inflates either side of the net. Debts not owed by me count as
     * owed to me. `paidByDebtId` maps debt id to the total already
     * paid against it.
     */
    fun of(debts: List<InformalDebt>, paidByDebtId: Map<String, Double>): Totals {
        // Both sides start at zero, so an empty list or one with no pending debts yields a net of
        // zero.
        var owedByMe = 0.0
        var owedToMe = 0.0
        for (debt in debts) {
            if (debt.status != "pending") continue
            // A debt with no id, or no payments recorded, counts as nothing paid, so its full
            // amount stays owed.
            val paid = debt.id?.let { paidByDebtId[it] } ?: 0.0
            val remaining = remaining(debt, paid)
            // Any direction other than "owed_by_me", including an unknown or null one, lands on
            // the owed-to-me side.
            if (debt.direction == "owed_by_me") owedByMe += remaining
            else owedToMe += remaining
        }
        return Totals(owedByMe, owedToMe)
    }
}
