/*
 * Tests the evening reminder alarm and the periodic expense sync under Robolectric. The first test
 * fills the reminder settings cache and the phone's copy of recurring charges, schedules the exact
 * alarm, fires it and reads the notification and the re-armed alarm. The second starts a
 * synchronous test WorkManager, queues one unsynced local expense for a signed-up user, schedules
 * the sync, forces its constraints and period, and reads the expense back.
 */
package com.zenlara.app.background

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.local.ExpenseEntity
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.model.ReminderSettings
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.reminder.RecurrentesDelTelefono
import com.zenlara.app.reminder.ReminderScheduler
import com.zenlara.app.reminder.ReminderSettingsCache
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun alarmShowsTheEveningReminderWithTodaysChargesAndRearms() {
        val hoy = LocalDate.now()
        // Default ReminderSettings for u1 are cached on the phone before the alarm fires.
        ReminderSettingsCache.save(context, ReminderSettings(userId = "u1"))
        // Three charges are due today; agua is in the to-confirm set and gas is marked charged
        // next, so the expected text names only Luz.
        RecurrentesDelTelefono.guardar(
            context, "u1",
            listOf("luz" to "Luz", "agua" to "Agua", "gas" to "Gas").map { (id, nombre) ->
                RecurringExpense(id = id, userId = "u1", name = nombre, amount = 10.0, dayOfMonth = hoy.dayOfMonth)
            },
            setOf(CobrosPorConfirmar.llave("agua", hoy)),
        )
        RecurrentesDelTelefono.marcarCobrado(context, "u1", "gas", hoy)
        // Afterwards exactly one alarm is expected to be registered.
        ReminderScheduler.scheduleExactAlarm(context, "u1", 20, 0, 1)
        val alarmas = shadowOf(context.getSystemService(AlarmManager::class.java))
        // fireAlarm sends the alarm's intent, and idling the main looper lets its receiver run.
        alarmas.fireAlarm(alarmas.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()

        val aviso = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(
            "Recuerda registrar tus gastos manuales Hoy se cobra Luz: si ya se cobró, confírmalo en Inicio.",
            aviso.extras.getString(Notification.EXTRA_TEXT),
        )
        // The one remaining alarm now fires later than now, so it was re-armed rather than left
        // spent.
        assertTrue(alarmas.scheduledAlarms.single().triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun syncWorkUploadsTheLocalQueue() = runBlocking {
        // A SynchronousExecutor runs the work inline, so the worker finishes within the driver
        // calls.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        val email = "sync-${UUID.randomUUID()}@test.local"
        AuthRepository().signUp(email, "secret123", "ana")
        AuthRepository().signIn(email, "secret123")
        val userId = AuthRepository().currentUserId()!!
        val db = DatabaseProvider.get(context)
        val at = Instant.parse("2024-06-02T08:30:00Z")
        // synced = false puts the row in the queue the worker uploads.
        db.expenseDao().insert(
            ExpenseEntity(
                amount = 40.0, type = "expense", categoryId = null, accountId = null, merchant = "Super 99",
                source = "yappy", matchedSourcesJson = "[\"yappy\"]", rawNotificationText = "Pagaste 40",
                occurredAtEpochSeconds = at.epochSecond, synced = false, recurringExpenseId = null,
            ),
        )
        ReminderScheduler.scheduleSync(context, userId)
        // The unique name expense_sync is how the test finds the periodic job that scheduleSync
        // enqueued.
        val id = WorkManager.getInstance(context).getWorkInfosForUniqueWork("expense_sync").get().single().id
        // Periodic work waits for its constraints and period; the driver marks both met so it runs
        // now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.apply { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        // Waits up to about ten seconds for the unsynced queue to empty; running out is not a
        // failure by itself, the assertion below is.
        repeat(100) { if (db.expenseDao().getUnsynced().isNotEmpty()) delay(100) }
        // The expense is found for this user in a one-second window starting at its own time.
        assertEquals(40.0, ExpenseRepository(db).getInRange(userId, at, at.plusSeconds(1)).single().amount, 0.0)
    }
}
