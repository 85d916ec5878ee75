/*
 * Reads and writes per-month amount overrides for recurring expenses in a Supabase table, always
 * filtered or tagged by user id. Raw rows come from getAll; byExpenseAndMonth refetches them and
 * passes them through the pure index function, while setAmount upserts one row per expense and
 * month.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.RecurringExpenseAmount
import io.github.jan.supabase.postgrest.postgrest
import java.time.YearMonth

/**
 * 每月 recurring expense 金額 override，存在 Supabase 的
 * `moneylog_recurring_expense_amounts` 表。
 */
class RecurringExpenseAmountRepository {

    private val postgrest = SupabaseClientProvider.client.postgrest

    suspend fun getAll(userId: String): List<RecurringExpenseAmount> =
        postgrest["moneylog_recurring_expense_amounts"]
            .select { filter { eq("user_id", userId) } }
            .decodeList()

    /**
     * 取所有 recurring 的 override 並 index 成 map[expenseId][YearMonth]=amount。
     * 每次呼叫都重新拉一次，caller 自己決定什麼時候 refresh。
     */
    suspend fun byExpenseAndMonth(userId: String): Map<String, Map<YearMonth, Double>> =
        index(getAll(userId))

    suspend fun setAmount(userId: String, recurringExpenseId: String, month: YearMonth, amount: Double) {
        // The month is stored as YearMonth text in "yyyy-MM" form, which index parses back;
        // upserting on expense and month overwrites an existing amount instead of adding a second
        // row.
        postgrest["moneylog_recurring_expense_amounts"].upsert(
            RecurringExpenseAmount(
                userId = userId,
                recurringExpenseId = recurringExpenseId,
                yearMonth = month.toString(),
                amount = amount
            ),
            onConflict = "recurring_expense_id,year_month"
        )
    }

    companion object {
        /**
         * Rows whose month fails to parse are dropped, so an expense with only such rows is
         * absent, and empty input gives an empty map. Duplicate months keep the last row: rows (A,
         * m, 10) then (A, m, 12) give A → {m: 12}.
         */
        fun index(rows: List<RecurringExpenseAmount>): Map<String, Map<YearMonth, Double>> {
            return rows
                .mapNotNull { row ->
                    // 無法解析 yearMonth 的列直接略過
                    val m = runCatching { YearMonth.parse(row.yearMonth) }.getOrNull() ?: return@mapNotNull null
                    Triple(row.recurringExpenseId, m, row.amount)
                }
                .groupBy { it.first }
                .mapValues { (_, vs) -> vs.associate { it.second to it.third } }
        }
    }
}
