/*
 * Reads, counts, marks and deletes a user's rows in the moneylog_notifications table through the
 * shared Supabase Postgrest client. Every query filters by user_id, so each call only touches that
 * user's rows. A row is unread while its read_at is null, and markAllRead fills it with a
 * timestamp string the caller passes in. unreadCount only counts rows from the last 2 days, the
 * same window as borrarViejos' default cutoff, while recent has no time limit.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.AppNotification
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.time.Duration
import java.time.Instant

class NotificationRepository {

    /**
     * Taken once per repository instance from the shared client provider.
     */
    private val postgrest = SupabaseClientProvider.client.postgrest

    /**
     * Últimas [limit] notificaciones del usuario (más recientes primero).
     */
    suspend fun recent(userId: String, limit: Long = 50): List<AppNotification> =
        postgrest["moneylog_notifications"]
            .select {
                filter { eq("user_id", userId) }
                order("created_at", Order.DESCENDING)
                limit(limit)
            }
            .decodeList<AppNotification>()

    /**
     * Borra del servidor las notificaciones del usuario con más de [dias] días.
     */
    suspend fun borrarViejos(userId: String, dias: Long = 2) {
        // The cutoff is now minus dias days. For example, with dias = 2 at noon on day 10, rows
        // created before noon on day 8 are deleted. A row created exactly at the cutoff stays,
        // because lt is strict.
        val corte = Timestamps.format(Instant.now().minus(Duration.ofDays(dias)))
        postgrest["moneylog_notifications"].delete {
            filter {
                eq("user_id", userId)
                lt("created_at", corte)
            }
        }
    }

    /** Borra TODAS las notificaciones del usuario. */
    suspend fun borrarTodos(userId: String) {
        postgrest["moneylog_notifications"].delete {
            filter { eq("user_id", userId) }
        }
    }

    /**
     * Cuántas notificaciones sin leer tiene el usuario.
     * Solo cuentan las creadas en los últimos 2 días.
     */
    suspend fun unreadCount(userId: String): Long {
        val corte = Timestamps.format(Instant.now().minus(Duration.ofDays(2)))
        return postgrest["moneylog_notifications"]
            .select(columns = Columns.ALL) {
                filter {
                    eq("user_id", userId)
                    // The count comes from decoding every matching row and taking the list size.
                    exact("read_at", null)
                    gte("created_at", corte)
                }
            }
            .decodeList<AppNotification>().size.toLong()
    }

    /** Marca todas las no leídas como leídas. */
    suspend fun markAllRead(userId: String, now: String) {
        postgrest["moneylog_notifications"].update({ set("read_at", now) }) {
            filter {
                eq("user_id", userId)
                // Rows that are already read keep their original read_at.
                exact("read_at", null)
            }
        }
    }
}
