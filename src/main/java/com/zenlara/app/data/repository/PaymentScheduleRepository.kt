/*
 * Reads and writes a user's personal payment schedule in moneylog_payment_schedules via Supabase
 * Postgrest. save calls get first to choose insert or update, and both match on user_id with a
 * null group_id, so group rows are never touched.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.PaymentSchedule
import io.github.jan.supabase.postgrest.postgrest

class PaymentScheduleRepository {

    private val postgrest = SupabaseClientProvider.client.postgrest

    // Only the user's own schedule, i.e. the row without a group.
    suspend fun get(userId: String): PaymentSchedule? {
        return postgrest.from("moneylog_payment_schedules")
            .select {
                filter {
                    eq("user_id", userId)
                    // exact tests group_id IS NULL, which eq cannot express.
                    exact("group_id", null)
                }
            }
            .decodeList<PaymentSchedule>()
            .firstOrNull()
    }

    // Inserts the schedule if the user has none yet, otherwise updates the existing row.
    suspend fun save(schedule: PaymentSchedule) {
        val existing = get(schedule.userId)
        if (existing == null) {
            postgrest.from("moneylog_payment_schedules").insert(schedule)
        } else {
            // Only the listed columns change; user_id and group_id keep their values.
            postgrest.from("moneylog_payment_schedules").update({
                set("type", schedule.type)
                set("day_of_month_1", schedule.dayOfMonth1)
                set("day_of_month_2", schedule.dayOfMonth2)
                set("weekend_rounding", schedule.weekendRounding)
                set("income_average_window_months", schedule.incomeAverageWindowMonths)
                set("anchor_date", schedule.anchorDate)
                set("receives_decimo", schedule.receivesDecimo)
                set("decimo_con_quincena", schedule.decimoConQuincena)
            }) {
                // Same filter as get, so the update hits the row that was found.
                filter {
                    eq("user_id", schedule.userId)
                    exact("group_id", null)
                }
            }
        }
    }
}
