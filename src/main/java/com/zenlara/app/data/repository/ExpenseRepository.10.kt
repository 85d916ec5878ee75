package com.zenlara.app.data.repository

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.AppDatabase
import com.zenlara.app.data.model.Expense
import io.github.jan.supabase.postgrest.Postgrest
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class ExpenseRepository(
    private val db: AppDatabase,
    private val postgrest: Postgrest,
) {
    /**
     * Flushes pending offline cache entries to the server.
     *
     * A shared [Mutex] prevents concurrent flushes, so two callers cannot both
     * insert the same unsynced rows between getUnsynced() and markSynced().
     * Rows that fail because there is no connection stay unsynced for a later run.
     */
    suspend fun syncPendingCache(userId: String) {
        syncMutex.withLock {
            val pending = db.expenseDao().getUnsynced()
            // A matchedSourcesJson that fails to decode throws before the try and ends the flush
            // the same way.
            for (entity in pending) {
                // Built from the entity fields so the row carries the caller's userId.
                val expense = Expense(
                    userId = userId,
                    amount = entity.amount,
                    type = entity.type,
                    categoryId = entity.categoryId,
                    accountId = entity.accountId,
                    merchant = entity.merchant,
                    source = entity.source,
                    matchedSources = Json.decodeFromString<List<String>>(entity.matchedSourcesJson),
                    rawNotificationText = entity.rawNotificationText,
                    occurredAt = Timestamps.format(Instant.ofEpochSecond(entity.occurredAtEpochSeconds)),
                    recurringExpenseId = entity.recurringExpenseId,
                )
                try {
                    postgrest.from("moneylog_expenses").insert(listOf(expense))
                    // Marked only after the insert returns; if marking throws, the row stays
                    // unsynced and is inserted again on the next run.
                    db.expenseDao().markSynced(entity.id)
                } catch (e: Exception) {
                    // Any other error ends the flush, leaving this and later rows unsynced;
                    // earlier rows keep their synced mark.
                    if (!sinConexion(e)) throw e
                }
            }
        }
    }

    @Serializable
    private data class AvisoDeUnGasto(
        @SerialName("user_id") val userId: String,
        @SerialName("raw_notification_text") val rawNotificationText: String? = null,
    )

    companion object {
        /**
         * Held in the companion, so one lock covers every ExpenseRepository instance in the
         * process.
         */
        private val syncMutex = Mutex()
    }
}
