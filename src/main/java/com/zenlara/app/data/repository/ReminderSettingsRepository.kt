/*
 * Reads and writes one user's reminder settings row in the moneylog_reminder_settings table
 * through Supabase Postgrest. get returns the stored row, or builds defaults and inserts them.
 * update and setFuelAlert change the row matched by user_id, so they affect nothing until get has
 * created it.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.ReminderSettings
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest

class ReminderSettingsRepository {
    private val postgrest: Postgrest = SupabaseClientProvider.client.postgrest

    suspend fun get(userId: String): ReminderSettings {
        val existing = postgrest["moneylog_reminder_settings"]
            .select { filter { eq("user_id", userId) } }
            .decodeList<ReminderSettings>()
            .firstOrNull()
        // With no matching row, the first call also creates the row with default values.
        return existing ?: defaultAndPersist(userId)
    }

    private suspend fun defaultAndPersist(userId: String): ReminderSettings {
        val defaults = ReminderSettings(userId = userId)
        // The insert finishes before the defaults are returned; if it throws, get fails instead of
        // returning unsaved settings.
        postgrest["moneylog_reminder_settings"].insert(defaults)
        return defaults
    }

    suspend fun update(
        userId: String,
        intervalDays: Int,
        timeOfDay: String,
        message: String,
        enabled: Boolean,
        fuelAlertEnabled: Boolean,
    ) {
        postgrest["moneylog_reminder_settings"].update({
            set("interval_days", intervalDays)
            set("time_of_day", timeOfDay)
            set("message", message)
            set("enabled", enabled)
            set("fuel_alert_enabled", fuelAlertEnabled)
        }) {
            // All five columns are overwritten in one request for this user's row.
            filter { eq("user_id", userId) }
        }
    }

    /**
     * Only fuel_alert_enabled changes; the other columns keep their stored values.
     */
    suspend fun setFuelAlert(userId: String, enabled: Boolean) {
        postgrest["moneylog_reminder_settings"].update({
            set("fuel_alert_enabled", enabled)
        }) {
            filter { eq("user_id", userId) }
        }
    }
}
