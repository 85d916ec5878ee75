package com.zenlara.app.data.repository

import android.util.Log
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.AppDatabase
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.net.SingleFlight
import com.zenlara.app.notifications.dedup.DeduplicationEngine
import com.zenlara.app.notifications.dedup.StoredTransaction
import com.zenlara.app.notifications.parser.TransactionType
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Count
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ExpenseRepository(
    private val db: AppDatabase,
    private val dedupEngine: DeduplicationEngine = DeduplicationEngine(),
) {

    private val postgrest = SupabaseClientProvider.client.postgrest

    private suspend fun selectAllPages(userId: String?): List<Expense> =
        withContext(Dispatchers.IO) { selectAllPagesAqui(userId) }

    /**
     * Carga todas las filas de la nube aunque la API corte la respuesta.
     *
     * Si la API devuelve menos que el total real, se pagina con `range`
     * usando como paso el tamaño de la primera respuesta.
     */
    private suspend fun selectAllPagesAqui(userId: String?): List<Expense> {
        val colAll = Columns.ALL

        suspend fun paginaEn(desde: Long, paso: Long): List<Expense> =
            postgrest.from("moneylog_expenses")
                .select(colAll) {
                    if (userId != null) filter { eq("user_id", userId) }
                    // A fixed order by id keeps the ranges of successive requests from overlapping
                    // or skipping rows.
                    order("id", Order.ASCENDING)
                    range(desde, desde + paso - 1)
                }
                .decodeList<Expense>()

        val primera = postgrest.from("moneylog_expenses").select(colAll) {
            count(Count.EXACT)
            if (userId != null) filter { eq("user_id", userId) }
            order("id", Order.ASCENDING)
            range(0, PAGE_SIZE - 1)
        }
        val filas = primera.decodeList<Expense>().toMutableList()
        // Without a count there is no way to tell whether the reply was cut, so only the first
        // page is returned.
        val total = primera.countOrNull() ?: return filas

        if (filas.size >= total) return filas
        Log.w("MoneyLog", "moneylog_expenses vino cortada: ${filas.size} de $total filas. Paginando.")

        // The step is the size of the first reply, not PAGE_SIZE, because the server may return
        // fewer rows than requested. For example, with 2500 rows and a 500-row reply, the next
        // requests cover 500–999, 1000–1499, and so on.
        val paso = filas.size.toLong()
        // With an empty first page and a positive total, a zero step would request an empty range
        // and never advance.
        if (paso <= 0) return filas

        var desde = paso
        while (filas.size < total) {
            val pagina = paginaEn(desde, paso)
            // Stops when a page comes back empty, such as when rows are deleted during paging, so
            // the loop cannot spin forever.
            if (pagina.isEmpty()) break
            filas.addAll(pagina)
            // Advances by the rows actually received, so a short page is not skipped over.
            desde += pagina.size
        }
        return filas
    }

    /**
     * Transacciones del usuario dentro de ±[windowSeconds] de [around],
     * para el motor de deduplicación.
     */
    suspend fun getRecentForDedup(
        userId: String,
        around: Instant,
        windowSeconds: Long,
    ): List<StoredTransaction> {
        val rows = postgrest.from("moneylog_expenses")
            .select(Columns.ALL) {
                filter {
                    eq("user_id", userId)
                    // Both bounds are inclusive, giving a window of 2×windowSeconds. For example,
                    // 300 around 12:00:00 covers 11:55:00–12:05:00.
                    gte("occurred_at", Timestamps.format(around.minusSeconds(windowSeconds)))
                    lte("occurred_at", Timestamps.format(around.plusSeconds(windowSeconds)))
                }
            }
            .decodeList<Expense>()
        return rows.map {
            StoredTransaction(
                it.id.orEmpty(),
                it.amount,
                if (it.type == "income") TransactionType.INCOME else TransactionType.EXPENSE,
                it.merchant,
                it.matchedSources,
                Timestamps.parse(it.occurredAt),
            )
        }
    }

    suspend fun getAllForBalance(userId: String?): List<Expense> = selectAllPages(userId)

    /**
     * Todas las filas visibles para el balance. Sin [fresco] se reusa el
     * historial compartido en memoria; las cargas simultáneas se unen en una.
     */
    suspend fun getAllVisibleForBalance(fresco: Boolean = false): List<Expense> {
        val userId = SupabaseClientProvider.client.auth.currentUserOrNull()?.id
        if (!fresco) {
            val enMemoria = HistorialCompartido.leer(userId, System.currentTimeMillis())
            if (enMemoria != null) {
                Log.d("MoneyLog", "historial compartido: ${enMemoria.size} filas de memoria")
                return enMemoria
            }
        }
        // The version is taken before the fetch, so the saved rows carry the version from when
        // loading began.
        val version = HistorialCompartido.version()
        // No user filter is applied here. The user id serves only as the key for the in-memory
        // history.
        val filas = visibleForBalance.run { selectAllPages(null) }
        HistorialCompartido.guardar(userId, filas, System.currentTimeMillis(), version)
        return filas
    }

    companion object {
        /** Tamaño de la primera pagina pedida a PostgREST. */
        private const val PAGE_SIZE = 1000L

        private val visibleForBalance = SingleFlight<List<Expense>>()

        private val dedupMutex = Mutex()

        private val syncMutex = Mutex()
    }
}
