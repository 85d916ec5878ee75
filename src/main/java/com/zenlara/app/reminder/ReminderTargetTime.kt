package com.zenlara.app.reminder

import java.time.ZonedDateTime

object ReminderTargetTime {
    /**
     * Próximo disparo del recordatorio: hoy a la hora indicada, o dentro de
     * [intervalDays] días si hoy ya pasó. Con intervalDays = 1 es "todos los días".
     */
    fun next(now: ZonedDateTime, hour: Int, minute: Int, intervalDays: Int): ZonedDateTime {
        // Keeps the zone and date of now and only replaces the time of day.
        val todayAtTime = now
            .withHour(hour)
            .withMinute(minute)
            .withSecond(0)
            .withNano(0)
        // An exact match with the current time counts as already past and moves forward by
        // intervalDays.
        return if (todayAtTime.isAfter(now)) todayAtTime else todayAtTime.plusDays(intervalDays.toLong())
    }
}
