/*
 * Reads and writes recurring expenses in the "moneylog_recurring_expenses" table through
 * Supabase's PostgREST client, which is taken once from the shared SupabaseClientProvider client.
 * Both read methods pass each name through TextCase.sentence before returning it. Every write
 * targets one row by its id and sets only the columns it names. setCategory also updates the
 * "moneylog_expenses" table.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.format.TextCase
import io.github.jan.supabase.postgrest.postgrest

class RecurringExpenseRepository {
    private val postgrest = SupabaseClientProvider.client.postgrest

    /**
     * No filter is sent, so this returns every row the server gives back for the request.
     */
    suspend fun getAllVisible(): List<RecurringExpense> =
        postgrest.from("moneylog_recurring_expenses").select().decodeList<RecurringExpense>()
            .map { it.copy(name = TextCase.sentence(it.name)) }

    suspend fun getAll(userId: String): List<RecurringExpense> =
        postgrest.from("moneylog_recurring_expenses").select {
            filter { eq("user_id", userId) }
        }.decodeList<RecurringExpense>().map { it.copy(name = TextCase.sentence(it.name)) }

    /**
     * select() makes the insert return the stored row, and first() takes it; an empty response
     * throws NoSuchElementException. Unlike the reads, the name is returned without sentence
     * casing.
     */
    suspend fun add(expense: RecurringExpense): RecurringExpense =
        postgrest.from("moneylog_recurring_expenses").insert(listOf(expense)) { select() }
            .decodeList<RecurringExpense>().first()

    suspend fun setActive(id: String, active: Boolean) {
        postgrest.from("moneylog_recurring_expenses").update({
            set("active", active)
        }) { filter { eq("id", id) } }
    }

    /**
     * A null dia writes null to second_day_of_month.
     */
    suspend fun setSegundoDia(id: String, dia: Int?) {
        postgrest.from("moneylog_recurring_expenses").update({
            set("second_day_of_month", dia)
        }) { filter { eq("id", id) } }
    }

    suspend fun setAccount(id: String, accountId: String?) {
        postgrest.from("moneylog_recurring_expenses").update({
            set("account_id", accountId)
        }) { filter { eq("id", id) } }
    }

    suspend fun update(
        id: String,
        name: String,
        amount: Double,
        dayOfMonth: Int,
        chargeDayType: String?,
        reminderEnabled: Boolean = false,
        reminderDaysBefore: Int? = null,
        isVariable: Boolean = false,
    ) {
        postgrest.from("moneylog_recurring_expenses").update({
            set("name", name)
            set("amount", amount)
            set("day_of_month", dayOfMonth)
            set("charge_day_type", chargeDayType)
            set("reminder_enabled", reminderEnabled)
            set("reminder_days_before", reminderDaysBefore)
            set("is_variable", isVariable)
        }) { filter { eq("id", id) } }
    }

    /**
     * These are two separate requests. The second one runs only for a non-null category and fills
     * only linked expenses whose category_id is null, so expenses that already have a category
     * keep it. Passing null clears the recurring expense's category and leaves its expenses
     * unchanged.
     */
    suspend fun setCategory(id: String, categoryId: String?) {
        postgrest.from("moneylog_recurring_expenses").update({
            set("category_id", categoryId)
        }) { filter { eq("id", id) } }
        // Also give the category to this recurring expense's still uncategorized expenses
        if (categoryId != null) {
            postgrest.from("moneylog_expenses").update({
                set("category_id", categoryId)
            }) {
                filter {
                    eq("recurring_expense_id", id)
                    exact("category_id", null)
                }
            }
        }
    }

    /**
     * every_months is clamped to 1..24, so 0 is stored as 1 and 36 as 24. fixed_month is cleared
     * whenever the unclamped everyMonths is 1 or less. A keyword that trims to empty, such as "
     * ", is stored as null.
     */
    suspend fun setFrecuencia(id: String, everyMonths: Int, fixedMonth: Int?, matchKeyword: String?) {
        postgrest.from("moneylog_recurring_expenses").update({
            set("every_months", everyMonths.coerceIn(1, 24))
            set("fixed_month", if (everyMonths <= 1) null else fixedMonth)
            set("match_keyword", matchKeyword?.trim()?.takeIf { it.isNotEmpty() })
        }) { filter { eq("id", id) } }
    }

    suspend fun setOutstanding(id: String, balance: Double, targetDate: String?) {
        postgrest.from("moneylog_recurring_expenses").update({
            set("outstanding_balance", balance)
            set("outstanding_target_date", targetDate)
        }) { filter { eq("id", id) } }
    }

    suspend fun delete(id: String) {
        postgrest.from("moneylog_recurring_expenses").delete { filter { eq("id", id) } }
    }
}
