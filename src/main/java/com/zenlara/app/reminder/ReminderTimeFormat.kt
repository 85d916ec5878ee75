/*
 * Turns an hour and minute into zero-padded "HH:mm" text, and parses it back only when it is a
 * valid clock time.
 */
package com.zenlara.app.reminder

object ReminderTimeFormat {
    /**
     * For example, 7 and 5 become "07:05".
     */
    fun store(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)

    fun parse(stored: String): Pair<Int, Int>? {
        val parts = stored.split(":")
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        // For example, "24:00" and "12:60" both return null.
        if (hour !in 0..23 || minute !in 0..59) return null
        return hour to minute
    }
}
