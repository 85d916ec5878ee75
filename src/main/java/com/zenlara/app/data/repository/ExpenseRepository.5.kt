package com.zenlara.app.data.repository

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.Returning
import java.time.Instant

class ExpenseRepository(private val postgrest: Postgrest) {

    suspend fun insert(expense: Expense) {
        postgrest.from(TABLE).insert(expense) { returning = Returning.Minimal }
    }

    suspend fun insertAll(expenses: List<Expense>) {
        // Skips the request when the list is empty.
        if (expenses.isEmpty()) return
        postgrest.from(TABLE).insert(expenses) { returning = Returning.Minimal }
    }

    /** Inserta los gastos de `unidades` en lotes de al menos 500 filas y llama a `onLote` tras
     *  CADA lote insertado, con las unidades ya persistidas. Así, si un lote falla, el llamador
     *  ya sabe qué se guardó antes. `gastosDe` da los gastos que produce cada unidad, para
     *  trocear por filas reales y no por unidades. */
    suspend fun <T> insertarEnLotes(
        unidades: List<T>,
        gastosDe: (T) -> List<Expense>,
        onLote: (List<T>) -> Unit,
    ) {
        var lote = mutableListOf<T>()
        var acumuladas = 0
        for (unidad in unidades) {
            lote += unidad
            acumuladas += gastosDe(unidad).size
            // The batch closes once it reaches 500 rows or more, so batches can exceed 500. For
            // example, units giving 200, 200 and 200 expenses close one batch of 600 rows. A
            // single unit is never split, and `gastosDe` runs again in the flatMap, so it must
            // return the same list each time.
            if (acumuladas >= 500) {
                postgrest.from(TABLE).insert(lote.flatMap(gastosDe))
                // Runs only after the insert returns. If the insert throws, this batch is never
                // reported, but earlier batches already were.
                onLote(lote)
                lote = mutableListOf()
                acumuladas = 0
            }
        }
        // Sends the leftover of fewer than 500 rows. An empty `unidades` makes no request.
        if (lote.isNotEmpty()) {
            postgrest.from(TABLE).insert(lote.flatMap(gastosDe))
            onLote(lote)
        }
    }

    suspend fun getAll(): List<Expense> =
        postgrest.from(TABLE).select().decodeList()

    suspend fun getByAccount(accountId: String): List<Expense> =
        postgrest.from(TABLE).select {
            filter { Expense::accountId eq accountId }
            // Newest first.
            order("occurred_at", Order.DESCENDING)
        }.decodeList()

    suspend fun getCurrentMonth(userId: String, from: Instant): List<Expense> =
        postgrest.from(TABLE).select {
            filter {
                Expense::userId eq userId
                // No upper bound, so rows dated after now are included too.
                gte("occurred_at", Timestamps.format(from))
            }
        }.decodeList()

    /** Si hay algún ingreso del usuario desde `since` que no venga de un origen del sistema
     *  (transferencia, deuda, décimo, bono) ni de una categoría de `idsDeNegocio`. */
    suspend fun hasIncomeSince(userId: String, since: Instant, idsDeNegocio: Set<String> = emptySet()): Boolean =
        postgrest.from(TABLE).select {
            filter {
                eq("user_id", userId)
                eq("type", "income")
                gte("occurred_at", Timestamps.format(since))
            }
        }.decodeList<Expense>().any {
            it.source !in setOf("transfer", "debt", "decimo", "bono") && it.categoryId !in idsDeNegocio
        }

    /** Asignaciones de nómina (`source = payday`) del usuario desde `since`. */
    suspend fun getPaydayHistory(userId: String, since: Instant): List<Expense> =
        postgrest.from(TABLE).select {
            filter {
                eq("user_id", userId)
                eq("source", "payday")
                gte("occurred_at", Timestamps.format(since))
            }
        }.decodeList()

    /** Gastos del usuario en el rango [from, until). */
    suspend fun getInRange(userId: String, from: Instant, until: Instant): List<Expense> =
        postgrest.from(TABLE).select {
            filter {
                Expense::userId eq userId
                gte("occurred_at", Timestamps.format(from))
                // The end is exclusive, so back-to-back month ranges never count the same row
                // twice.
                lt("occurred_at", Timestamps.format(until))
            }
        }.decodeList()

    /** Borra lo sembrado con `seedId` para el usuario en el rango [from, until). */
    suspend fun deleteSeededOfMonth(userId: String, seedId: String, from: Instant, until: Instant) {
        postgrest.from(TABLE).delete {
            filter {
                Expense::userId eq userId
                Expense::seedId eq seedId
                gte("occurred_at", Timestamps.format(from))
                lt("occurred_at", Timestamps.format(until))
            }
        }
    }

    /** Borra todos los movimientos de la cuenta. */
    suspend fun deleteAllOfAccount(accountId: String) {
        postgrest.from(TABLE).delete { filter { eq("account_id", accountId) } }
    }

    /** Registra unas vacaciones como ingreso de la cuenta, con los pagos que cubren. */
    suspend fun saveVacaciones(userId: String, amount: Double, occurredAt: Instant, accountId: String, cubrePagos: Int) {
        postgrest.from(TABLE).insert(
            listOf(
                Expense(
                    userId = userId,
                    amount = amount,
                    type = "income",
                    accountId = accountId,
                    source = "vacaciones",
                    tags = listOf("vacaciones"),
                    cubrePagos = cubrePagos,
                    occurredAt = Timestamps.format(occurredAt),
                )
            )
        )
    }

    /** Total de nóminas cubiertas por los movimientos de la cuenta, sin contar las vacaciones. */
    suspend fun getPaidTotal(accountId: String): Double =
        getByAccount(accountId)
            .filter { it.source != "vacaciones" }
            .sumOf { it.coveredNominas ?: 0.0 }

    suspend fun update(expense: Expense) {
        postgrest.from(TABLE).update(expense) { filter { Expense::id eq expense.id } }
    }

    suspend fun delete(id: String) {
        postgrest.from(TABLE).delete { filter { eq("id", id) } }
    }

    /** Borra los gastos uno a uno. */
    suspend fun deleteAll(expenses: List<Expense>) {
        // Deletes go out one request at a time, in order. If one fails, the earlier ones stay
        // deleted and the rest are never sent.
        expenses.forEach { delete(it.id) }
    }

    companion object {
        private const val TABLE = "moneylog_expenses"
    }
}
