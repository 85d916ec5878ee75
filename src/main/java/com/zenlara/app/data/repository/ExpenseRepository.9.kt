package com.zenlara.app.data.repository

import android.util.Log
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.AppDatabase
import com.zenlara.app.data.local.ExpenseEntity
import com.zenlara.app.data.model.AppNotification
import com.zenlara.app.data.model.Expense
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.recurring.CobroDeRecurrente
import com.zenlara.app.recurring.PartesDeRecurrente
import io.github.jan.supabase.postgrest.Postgrest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.math.abs

class ExpenseRepository(
    private val db: AppDatabase,
    private val postgrest: Postgrest,
) {
    private suspend fun ajustarRecurrente(cobro: CobroDeRecurrente.Coincidencia, expense: Expense) {
        val rec = cobro.recurrente
        // Without an id there is no row to update, so nothing is adjusted.
        val recId = rec.id ?: return
        try {
            // Aprende la palabra: la próxima notificación con esta palabra la reconoce sola.
            cobro.palabraNueva?.let { palabra ->
                if (rec.matchKeyword.isNullOrBlank()) {
                    // An existing keyword is never overwritten; only an empty one is filled.
                    postgrest.from("moneylog_recurring_expenses").update({
                        set("match_keyword", palabra)
                    }) { filter { eq("id", recId) } }
                }
            }
            // The month is taken in the device's time zone, so a charge near midnight on a month's
            // last day may count toward the following month.
            val month = YearMonth.from(
                Timestamps.parse(expense.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate(),
            )
            // De un cobro partido no se adivina el total: la partida no corrige la cuota acordada.
            if (!PartesDeRecurrente.esPartido(rec)) {
                // Lo único que se "aprende" es su precio real: la cuota cobrada prevalece sobre
                // lo que el usuario haya escrito. Una cuota variable cobra el monto del mes;
                // una fija, el monto del recurrente.
                if (rec.isVariable) {
                    RecurringExpenseAmountRepository().setAmount(expense.userId, recId, month, expense.amount)
                } else if (abs(expense.amount - rec.amount) > 0.005) {
                    postgrest.from("moneylog_recurring_expenses").update({
                        set("amount", expense.amount)
                    }) { filter { eq("id", recId) } }
                    // Nunca en silencio: si el banco cobró otra cuota, el usuario se entera.
                    val era = MoneyFormat.full(rec.amount)
                    val ahora = MoneyFormat.full(expense.amount)
                    // Runs after the amount update, so if this insert fails the new amount stays
                    // saved and the error is only logged.
                    postgrest.from("moneylog_notifications").insert(
                        listOf(
                            AppNotification(
                                userId = expense.userId,
                                type = "recurring_amount_changed",
                                title = "Recurrente",
                                message = "${rec.name} ahora cuesta \$$ahora (antes \$$era). Lo ajusté con el cobro real.",
                            ),
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate; without this rethrow the generic catch below
            // would swallow it and keep the coroutine running.
            throw e
        } catch (e: Exception) {
            // Failures are only logged, so a failed adjustment never fails the caller that is
            // saving the expense.
            Log.e("MoneyLog", "No se pudo ajustar el recurrente", LogSafe.of(e))
        }
    }

    /** True solo cuando el fallo es de conexión. */
    fun sinConexion(e: Throwable): Boolean = e is java.io.IOException || e is io.github.jan.supabase.exceptions.HttpRequestException

    /** Guarda el gasto en el caché local como pendiente de sincronizar. */
    private suspend fun cacheLocally(expense: Expense) {
        db.expenseDao().insert(
            ExpenseEntity(
                amount = expense.amount,
                type = expense.type,
                categoryId = expense.categoryId,
                accountId = expense.accountId,
                merchant = expense.merchant,
                source = expense.source,
                matchedSourcesJson = Json.encodeToString(
                    ListSerializer(String.serializer()),
                    expense.matchedSources,
                ),
                rawNotificationText = expense.rawNotificationText,
                occurredAtEpochSeconds = Timestamps.parse(expense.occurredAt).epochSecond,
                synced = false,
                recurringExpenseId = expense.recurringExpenseId,
            ),
        )
    }

    /**
     * The entity stores no user, so every pending row is returned with the given userId.
     */
    suspend fun pendientesLocales(userId: String): List<Expense> =
        db.expenseDao().getUnsynced().map { entity ->
            Expense(
                userId = userId,
                amount = entity.amount,
                type = entity.type,
                categoryId = entity.categoryId,
                accountId = entity.accountId,
                merchant = entity.merchant,
                source = entity.source,
                matchedSources = Json.decodeFromString(
                    ListSerializer(String.serializer()),
                    entity.matchedSourcesJson,
                ),
                rawNotificationText = entity.rawNotificationText,
                recurringExpenseId = entity.recurringExpenseId,
                occurredAt = Timestamps.format(Instant.ofEpochSecond(entity.occurredAtEpochSeconds)),
            )
        }

    companion object
}
