/*
 * Suspending wrapper asking ReminderScheduler to schedule this user's reminder.
 */
package com.zenlara.app

import android.content.Context
import com.zenlara.app.reminder.ReminderScheduler

internal suspend fun ScheduleReminder(context: Context, stableUserId: String) {
    ReminderScheduler.schedule(context, stableUserId)
}
