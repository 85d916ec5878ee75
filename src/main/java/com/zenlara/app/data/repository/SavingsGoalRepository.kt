/*
 * Reads and writes savings goals and their contributions in two Postgrest tables through the
 * shared Supabase client. Goals are fetched per user, edited by id, and reprioritized through a
 * separate call. Contribution totals are computed on the device by fetching every row for a goal
 * and summing the amounts.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.data.model.SavingsGoalContribution
import com.zenlara.app.format.TextCase
import io.github.jan.supabase.postgrest.postgrest

class SavingsGoalRepository {
    private val postgrest = SupabaseClientProvider.client.postgrest

    /**
     * Names are recased only on read, so the stored rows keep whatever case they were saved with.
     */
    suspend fun getAll(userId: String): List<SavingsGoal> =
        postgrest.from("moneylog_savings_goals")
            .select { filter { eq("user_id", userId) } }
            .decodeList<SavingsGoal>()
            .map { it.copy(name = TextCase.sentence(it.name)) }

    suspend fun add(goal: SavingsGoal) {
        postgrest.from("moneylog_savings_goals").insert(listOf(goal))
    }

    suspend fun delete(id: String) {
        postgrest.from("moneylog_savings_goals").delete { filter { eq("id", id) } }
    }

    suspend fun update(id: String, name: String, targetAmount: Double, targetDate: String, accountId: String?) {
        postgrest.from("moneylog_savings_goals").update({
            set("name", name)
            set("target_amount", targetAmount)
            set("target_date", targetDate)
            set("account_id", accountId)
        }) { filter { eq("id", id) } }
    }

    suspend fun updatePriority(id: String, priority: Int) {
        postgrest.from("moneylog_savings_goals").update({
            set("priority", priority)
        }) { filter { eq("id", id) } }
    }

    /**
     * Returns 0.0 when the goal has no contributions.
     */
    suspend fun contributedSoFar(goalId: String): Double =
        postgrest.from("moneylog_savings_goal_contributions")
            .select { filter { eq("goal_id", goalId) } }
            .decodeList<SavingsGoalContribution>()
            .sumOf { it.amount }

    /**
     * All of the goal's contributions are fetched, then filtered locally. Each timestamp is
     * converted to the device's default zone before its month is taken, so a contribution made
     * near a month boundary can fall in a different month depending on that zone.
     */
    suspend fun contributedInMonth(goalId: String, month: java.time.YearMonth): Double =
        postgrest.from("moneylog_savings_goal_contributions")
            .select { filter { eq("goal_id", goalId) } }
            .decodeList<SavingsGoalContribution>()
            // Contributions without a timestamp or with an unparseable one are skipped
            .filter { c ->
                try {
                    val local = Timestamps.parse(c.contributedAt ?: return@filter false)
                        .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
                    java.time.YearMonth.from(local) == month
                } catch (_: Exception) { false }
            }
            .sumOf { it.amount }

    /**
     * Only goalId and amount are passed, so contributedAt and any other fields take the model's
     * defaults.
     */
    suspend fun addContribution(goalId: String, amount: Double) {
        postgrest.from("moneylog_savings_goal_contributions")
            .insert(listOf(SavingsGoalContribution(goalId = goalId, amount = amount)))
    }
}
