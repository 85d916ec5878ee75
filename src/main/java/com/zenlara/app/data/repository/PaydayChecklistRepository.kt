/*
 * Reads, deletes, inserts and updates rows of the moneylog_payday_checklist_items table through
 * the shared Supabase Postgrest client. One payday's rows are read or deleted by user id and exact
 * payday date. A month's rows of one item type are read by a date range that spans the month.
 * Inserts send one row per request, so one failing row does not stop the rest, and updates change
 * a single row by id.
 */
package com.zenlara.app.data.repository

import android.util.Log
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.logging.LogSafe
import io.github.jan.supabase.postgrest.postgrest
import java.time.YearMonth
import java.util.concurrent.CancellationException

class PaydayChecklistRepository {

    /**
     * Taken once from the shared provider when the repository is built.
     */
    private val postgrest = SupabaseClientProvider.client.postgrest

    /**
     * Both filters are exact matches, and no order is requested for the returned rows.
     */
    suspend fun getForPayday(userId: String, paydayDate: String): List<PaydayChecklistItem> =
        postgrest.from("moneylog_payday_checklist_items")
            .select {
                filter {
                    eq("user_id", userId)
                    eq("payday_date", paydayDate)
                }
            }.decodeList<PaydayChecklistItem>()

    /**
     * Renglones tipo [itemType] desde el 1 hasta fin del mes [mes].
     */
    suspend fun getDelMes(
        userId: String,
        itemType: String,
        mes: YearMonth,
    ): List<PaydayChecklistItem> {
        // Bounds are ISO date strings, so February 2024 gives 2024-02-01 and 2024-02-29, and
        // gte/lte include both ends.
        val desde = mes.atDay(1).toString()
        val hasta = mes.atEndOfMonth().toString()
        return postgrest.from("moneylog_payday_checklist_items")
            .select {
                filter {
                    eq("user_id", userId)
                    eq("item_type", itemType)
                    gte("payday_date", desde)
                    lte("payday_date", hasta)
                }
            }.decodeList<PaydayChecklistItem>()
    }

    suspend fun deleteForPayday(userId: String, paydayDate: String) {
        postgrest.from("moneylog_payday_checklist_items")
            .delete {
                filter {
                    eq("user_id", userId)
                    eq("payday_date", paydayDate)
                }
            }
    }

    suspend fun deleteIds(ids: List<String>) {
        // An empty list returns before any request, so no delete with an empty id filter is sent.
        if (ids.isEmpty()) return
        postgrest.from("moneylog_payday_checklist_items")
            .delete { filter { isIn("id", ids) } }
    }

    /**
     * Inserta renglones uno por uno. Si un renglón falla, se registra una
     * advertencia en el log y se siguen guardando los demás.
     */
    suspend fun insertAll(items: List<PaydayChecklistItem>) {
        items.forEach { item ->
            try {
                postgrest.from("moneylog_payday_checklist_items").insert(listOf(item))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure is only logged, so the caller cannot tell which rows were saved.
                Log.w("MoneyLog", "No se pudo guardar un renglon de la lista", LogSafe.of(e))
            }
        }
    }

    suspend fun setChecked(id: String, checked: Boolean) {
        postgrest.from("moneylog_payday_checklist_items")
            .update({ set("checked", checked) }) {
                filter { eq("id", id) }
            }
    }

    suspend fun setAmount(id: String, amount: Double) {
        postgrest.from("moneylog_payday_checklist_items")
            .update({ set("amount", amount) }) {
                filter { eq("id", id) }
            }
    }
}
