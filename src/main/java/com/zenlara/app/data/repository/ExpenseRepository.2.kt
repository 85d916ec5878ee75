package com.zenlara.app.data.repository

import com.zenlara.app.accounts.TarjetaDelAviso
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import com.zenlara.app.logging.RemoteErrorLogger
import com.zenlara.app.notifications.dedup.DeduplicationEngine
import com.zenlara.app.notifications.parser.ParsedTransaction
import com.zenlara.app.notifications.parser.TransactionType
import io.github.jan.supabase.postgrest.Postgrest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.Instant
import java.util.concurrent.CancellationException

class ExpenseRepository(
    private val dedupEngine: DeduplicationEngine,
    private val postgrest: Postgrest
) {

    companion object {
        /**
         * Serializa las corridas de `saveFromNotification` dentro de un mismo
         * proceso. Sin serialización, dos avisos del mismo movimiento que
         * llegan a la vez harían "leo recientes → ninguna ve a la otra →
         * ambas insertan como nuevas" y el dedup engine nunca tendría la
         * oportunidad de mergear. Es estático para que todas las instancias
         * de ExpenseRepository compartan el mismo candado.
         */
        private val dedupMutex = Mutex()
    }

    /**
     * Toda escritura desde acá pasa por [dedupMutex] (ver KDoc arriba):
     * la lectura de `getRecentForDedup` + el insert/update no pueden
     * intercalarse con otra corrida.
     */
    suspend fun saveFromNotification(parsed: ParsedTransaction, occurredAt: Instant, rawText: String?, userId: String) {
        val expense = Expense(
            userId = userId,
            amount = parsed.amount,
            type = if (parsed.type == TransactionType.INCOME) "income" else "expense",
            category = null,
            merchant = parsed.merchant,
            source = parsed.source,
            matchedSources = listOf(parsed.source),
            rawNotificationText = rawText,
            occurredAt = Timestamps.format(occurredAt)
        )

        suspend fun insertRows(rows: List<Expense>) {
            postgrest.from("moneylog_expenses").insert(rows)
        }

        // The lock is held across every network call below, so saves queue behind one another.
        dedupMutex.withLock {
            try {
                // Best-effort: se resuelve la tarjeta del aviso a una de las
                // cuentas del usuario. Si falla (salvo sin conexión) el gasto
                // entra igual, sin cuenta.
                val cuentaDelGasto = try {
                    TarjetaDelAviso.cuenta(
                        TarjetaDelAviso.digitos(rawText),
                        AccountRepository().getAll(userId)
                    )
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine is not turned into a missing
                    // account.
                    throw e
                } catch (e: Exception) {
                    // An offline error propagates to the outer catch, so the expense is cached
                    // locally rather than inserted without an account.
                    if (sinConexion(e)) throw e
                    null
                }
                val nuevo = expense.copy(accountName = cuentaDelGasto)

                // Busca un movimiento reciente (ventana de 180 s) que coincida con este aviso.
                val recent = getRecentForDedup(userId, occurredAt, 180L)
                val match = dedupEngine.findMatch(recent, parsed, occurredAt)

                if (match == null) {
                    // Gasto nuevo: se liga a un cobro recurrente (si lo hay)
                    // antes de insertarlo.
                    val (cargoConLiga, fuente) = ligarARecurrente(nuevo)
                    // The insert comes first. If it throws, the recurring charge is left
                    // unadjusted.
                    insertRows(listOf(cargoConLiga))
                    // A null source means no recurring charge was linked.
                    if (fuente == null) return@withLock
                    // Con coincidencia, se ajusta el recurrente con el gasto guardado.
                    ajustarRecurrente(fuente, cargoConLiga)
                    return@withLock
                }

                // Mismo source ya presente en la ventana: se guarda como duplicado en vez de mergear.
                if (match.matchedSources.contains(parsed.source)) {
                    // A second notice from the same source in the window becomes its own row
                    // flagged as duplicate. The match is left unchanged.
                    insertRows(listOf(nuevo.copy(isDuplicate = true)))
                    return@withLock
                }

                val merged = dedupEngine.merge(match, parsed)
                // Only merchant and matched_sources change. The match keeps its amount, type and
                // time.
                postgrest.from("moneylog_expenses").update({
                    set("merchant", merged.merchant)
                    set("matched_sources", merged.matchedSources)
                }) {
                    filter { eq("id", merged.id) }
                }
            } catch (e: Exception) {
                // Sin conexión: se guarda localmente y se registra el error.
                if (sinConexion(e)) {
                    // The original `expense` is cached, so the local copy has no accountName and
                    // no recurring link.
                    cacheLocally(expense)
                    RemoteErrorLogger.log("ExpenseRepository.saveFromNotification", e.message ?: "IOException sin mensaje", userId)
                } else throw e
            }
        }
    }

}
