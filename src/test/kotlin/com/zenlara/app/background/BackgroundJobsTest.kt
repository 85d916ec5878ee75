/*
 * Exercises work that runs without a screen: the bank-notification listener, the receiver for a
 * recurring charge's action, device-token upsert and remote error logging, each against a running
 * Supabase backend or the local database. Each test triggers its component the way Android would,
 * polls with esperar until the result lands, then checks the stored rows. Saved expenses are read
 * back through ExpenseRepository over the app's own database, while the error-log test reads the
 * Postgres table directly over JDBC.
 */
package com.zenlara.app.background

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.DeviceTokenRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.logging.ErrorLogRow
import com.zenlara.app.logging.RemoteErrorLogger
import com.zenlara.app.notifications.AvisosLeidos
import com.zenlara.app.notifications.TransactionNotificationListenerService
import com.zenlara.app.push.CobroDeRecurrenteReceiver
import io.github.jan.supabase.postgrest.postgrest
import java.sql.DriverManager
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs that run without a screen, against the running Supabase stand-in (stubs/supabase). */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Uses the database instance from DatabaseProvider, so rows saved by the listener or receiver
     * are visible to this repository.
     */
    private val repo = ExpenseRepository(DatabaseProvider.get(context))

    /**
     * A random email keeps runs from clashing, and signIn after signUp gives currentUserId a
     * session to read.
     */
    private suspend fun newUser(): String {
        val email = "bg-${UUID.randomUUID()}@test.local"
        AuthRepository().signUp(email, "secret123", "ana")
        AuthRepository().signIn(email, "secret123")
        return AuthRepository().currentUserId()!!
    }

    /**
     * Tries up to 100 times, 100 ms apart (about ten seconds), returning the first non-null value;
     * null means not yet, and running out ends in error.
     */
    private suspend fun <T> esperar(valor: suspend () -> T?): T {
        repeat(100) { valor()?.let { return it }; delay(100) }
        error("no llegó")
    }

    @Test
    fun bankNotificationIsSavedOnceThroughTheListener() = runBlocking {
        val userId = newUser()
        val service = Robolectric.setupService(TransactionNotificationListenerService::class.java)
        service.onListenerConnected()
        val aviso = Notification.Builder(context, "bg").setContentTitle("Banco General")
            .setContentText("Se pagó $12.34 en Super   99 con la tarjeta 1234").build()
        val at = Instant.now()
        val sbn = StatusBarNotification("com.bgeneral", "com.bgeneral", 7, null, 0, 0, 0, aviso, Process.myUserHandle(), at.toEpochMilli())
        // Adding the notice as active and also posting it lets the later reread see the same
        // notice again.
        shadowOf(service).addActiveNotification(sbn)
        service.onNotificationPosted(sbn)
        // The read marker, keyed by the notification key and the amount, is set once the notice is
        // handled; takeIf turns false into null so esperar keeps waiting.
        esperar { AvisosLeidos.yaLeido(context, "${sbn.key}|12.34").takeIf { it } }
        // The same notice seen again (e.g. "Revisar notificaciones") is skipped, not saved twice.
        assertEquals(1, TransactionNotificationListenerService.reprocessActiveNotifications())
        // single() fails if the notice was saved twice in the two-second window around its time.
        val row = repo.getInRange(userId, at.minusSeconds(1), at.plusSeconds(1)).single()
        assertEquals("expense", row.type)
        assertEquals(12.34, row.amount, 0.0)
        assertEquals("Super 99", row.merchant)
    }

    @Test
    fun seCobroActionSavesTheChargeAndAnswersOnItsChannel() = runBlocking {
        val userId = newUser()
        // Due today, so the recurring charge is current.
        val luz = RecurringExpenseRepository().add(
            RecurringExpense(userId = userId, name = "Luz", amount = 30.0, dayOfMonth = LocalDate.now().dayOfMonth),
        )
        // Starting one second back keeps the saved row's timestamp inside the queried range.
        val desde = Instant.now().minusSeconds(1)
        // The broadcast carries the notification id for the reply plus the recurring id, name and
        // amount to record.
        context.sendBroadcast(
            Intent(CobroDeRecurrenteReceiver.ACCION_SE_COBRO).setClass(context, CobroDeRecurrenteReceiver::class.java)
                .putExtra(CobroDeRecurrenteReceiver.EXTRA_NOTIFICATION_ID, 5)
                .putExtra(CobroDeRecurrenteReceiver.EXTRA_RECURRENTE_ID, luz.id)
                .putExtra(CobroDeRecurrenteReceiver.EXTRA_NOMBRE, "Luz")
                .putExtra(CobroDeRecurrenteReceiver.EXTRA_MONTO, 30.0),
        )
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        val avisos = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Polled until a notification with id 5 exists, since the reply may come after the save
        // finishes.
        val respuesta = esperar { avisos.getNotification(5) }
        assertTrue(respuesta.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Anoté Luz"))
        // The reply's channel must exist, since Android 8 and later show no notification on a
        // missing channel.
        assertNotNull(context.getSystemService(NotificationManager::class.java).getNotificationChannel(CobroDeRecurrenteReceiver.CANAL))
        val row = repo.getInRange(userId, desde, Instant.now()).single()
        // The saved row is linked to the recurring expense, not only matched by amount.
        assertEquals(luz.id, row.recurringExpenseId)
        assertEquals(30.0, row.amount, 0.0)
    }

    @Test
    fun deviceTokenIsClaimedForTheSignedInUser() = runBlocking {
        val userId = newUser()
        val token = "tok-${UUID.randomUUID()}"
        // The row is then read straight from the table, so the check does not depend on
        // DeviceTokenRepository reading it back.
        DeviceTokenRepository().upsert(userId, token)
        val fila = SupabaseClientProvider.client.postgrest.from("moneylog_device_tokens")
            .select { filter { eq("token", token) } }.decodeList<JsonObject>().single()
        assertEquals(userId, fila["user_id"]!!.jsonPrimitive.content)
    }

    @Test
    fun errorIsLoggedRedactedAndQueuedRowsAreSentOnce() = runBlocking {
        val origen = "test-${UUID.randomUUID()}"
        // The message holds a token-shaped string that must not reach the table.
        RemoteErrorLogger.log(origen, "falló con eyJhbGciOiJI.eyJzdWIiOiJ1.firma", null)
        // A row left on the phone by an earlier run without connection.
        context.getSharedPreferences("remote_error_log", Context.MODE_PRIVATE).edit().putString(
            "pendientes",
            Json.encodeToString(ListSerializer(ErrorLogRow.serializer()), listOf(ErrorLogRow(null, "pendiente", origen))),
        ).commit()
        // Flushing twice must still leave each row stored once, so the second flush resends
        // nothing.
        RemoteErrorLogger.flushPending()
        RemoteErrorLogger.flushPending()
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:54322/moneylog?user=postgres").use { db ->
            val q = db.prepareStatement("select message from moneylog_error_logs where context = ? order by message")
            q.setString(1, origen)
            val rs = q.executeQuery()
            val mensajes = generateSequence { if (rs.next()) rs.getString(1) else null }.toList()
            // Ordered by message, the redacted row beginning with falló sorts before pendiente,
            // giving exactly these two rows.
            assertEquals(2, mensajes.size)
            assertTrue(mensajes[0], !mensajes[0].contains("eyJ"))
            assertEquals("pendiente", mensajes[1])
        }
    }
}
