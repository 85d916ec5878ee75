/*
 * Holds one user's reminder preferences as JSON-serializable data, mapping properties to
 * snake_case keys and filling omitted fields from defaults.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userId must appear when decoding; every other field falls back to its default value if the
 * key is absent.
 */
@Serializable
data class ReminderSettings(
    @SerialName("user_id") val userId: String,
    @SerialName("interval_days") val intervalDays: Int = 1,
    @SerialName("time_of_day") val timeOfDay: String = "20:00",
    val message: String = "Recuerda registrar tus gastos manuales",
    val enabled: Boolean = true,
    @SerialName("fuel_alert_enabled") val fuelAlertEnabled: Boolean = true,
)
