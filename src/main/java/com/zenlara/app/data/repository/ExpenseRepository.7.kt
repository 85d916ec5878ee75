package com.zenlara.app.data.repository

import com.zenlara.app.data.model.Expense
import io.github.jan.supabase.postgrest.Postgrest

class ExpenseRepository(private val postgrest: Postgrest) {

    companion object {
        private const val TABLE = "moneylog_expenses"
    }

    /**
     * Replace [original] with one row per `(categoryId, amount)` pair.
     * If [parts] has exactly one entry, the existing row is updated in place
     * with that amount and category. Otherwise a copy of the original (without
     * its id) is inserted for each part, and then the original row is deleted.
     */
    suspend fun splitInto(
        original: Expense,
        parts: List<Pair<String, Double>>
    ) {
        // An expense without an id has no row to match, so nothing is changed.
        val originalId = original.id ?: return
        // A single part keeps the original row and its id, with no insert or delete.
        if (parts.size == 1) {
            val (catId, amount) = parts[0]
            postgrest.from(TABLE).update({
                set("amount", amount)
                set("category_id", catId)
            }) {
                filter { eq("id", originalId) }
            }
            return
        }
        val newRows = parts.map { (catId, amount) ->
            original.copy(id = null, categoryId = catId, amount = amount)
        }
        postgrest.from(TABLE).insert(newRows)
        // The delete runs only after the insert returns, so a failed insert throws first and
        // leaves the original row in place.
        postgrest.from(TABLE).delete { filter { eq("id", originalId) } }
    }

    suspend fun updateMerchant(id: String, merchant: String?) {
        postgrest.from(TABLE).update({
            // A blank merchant is stored as null.
            set("merchant", merchant?.takeIf { it.isNotBlank() })
        }) {
            filter { eq("id", id) }
        }
    }

}
