/*
 * Holds a copy of one user's reminder settings in a private SharedPreferences file, with one key
 * per field. The alarm receiver can read it without a network call. There is only one slot, so
 * saving another user's settings overwrites it. load returns null when the stored user differs.
 */
package com.zenlara.app.reminder

import android.content.Context
import android.content.SharedPreferences
import com.zenlara.app.data.model.ReminderSettings

/**
 * Copia local de la configuración del recordatorio. El receptor de alarmas la lee para
 * decidir si avisa y cuándo reprograma la siguiente alarma.
 */
object ReminderSettingsCache {
    private const val PREFS = "reminder_settings_cache"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_INTERVAL_DAYS = "interval_days"
    private const val KEY_TIME_OF_DAY = "time_of_day"
    private const val KEY_MESSAGE = "message"
    /**
     * These keys must match between save and load, or a field will silently fall back to its
     * default.
     */
    private const val KEY_ENABLED = "enabled"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(context: Context, settings: ReminderSettings) {
        // apply() writes to disk in the background, but a load in the same process sees the new
        // values right away.
        prefs(context).edit()
            .putString(KEY_USER_ID, settings.userId)
            .putInt(KEY_INTERVAL_DAYS, settings.intervalDays)
            .putString(KEY_TIME_OF_DAY, settings.timeOfDay)
            .putString(KEY_MESSAGE, settings.message)
            .putBoolean(KEY_ENABLED, settings.enabled)
            .apply()
    }

    /** Devuelve la última configuración guardada, o null si ninguna corresponde a [userId]. */
    fun load(context: Context, userId: String): ReminderSettings? {
        val p = prefs(context)
        // This check also makes load return null after clear(), because the user key is gone then.
        if (p.getString(KEY_USER_ID, null) != userId) return null
        // Any field that is missing from storage takes the value a freshly built ReminderSettings
        // has.
        val defaults = ReminderSettings(userId = userId)
        return ReminderSettings(
            userId = userId,
            intervalDays = p.getInt(KEY_INTERVAL_DAYS, defaults.intervalDays),
            timeOfDay = p.getString(KEY_TIME_OF_DAY, defaults.timeOfDay) ?: defaults.timeOfDay,
            message = p.getString(KEY_MESSAGE, defaults.message) ?: defaults.message,
            enabled = p.getBoolean(KEY_ENABLED, defaults.enabled),
        )
    }

    fun clear(context: Context) {
        // This removes the stored user ID too, so no load will match until save runs again.
        prefs(context).edit().clear().apply()
    }
}
