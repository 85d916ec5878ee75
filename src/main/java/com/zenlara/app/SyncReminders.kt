/*
 * Non-suspending call asking ReminderScheduler to schedule this user's sync.
 */
package com.zenlara.app

import android.content.Context
import com.zenlara.app.reminder.ReminderScheduler

internal fun SyncReminders(context: Context, stableUserId: String) {
    ReminderScheduler.scheduleSync(context, stableUserId)
}
