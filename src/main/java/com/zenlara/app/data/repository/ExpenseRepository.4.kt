package com.zenlara.app.data.repository

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.AppDatabase
import com.zenlara.app.data.model.Expense
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

class ExpenseRepository(
    private val db: AppDatabase,
    private val postgrest: Postgrest
) {

    companion object

    /**
     * Cobro de un gasto recurrente, guardado como gasto manual enlazado al
     * concepto por `recurring_expense_id`. Si en el rango (el mes, o unos días
     * alrededor de la fecha si es partido) ya hay un gasto del concepto, no se
     * duplica. Devuelve true si se resolvió con conexión y false si no había
     * conexión (se encola localmente salvo que ya estuviera encolado).
     */
    suspend fun saveCobroDeRecurrente(
        userId: String,
        recurrenteId: String,
        nombre: String,
        monto: Double,
        fecha: LocalDate,
        accountId: String?,
        categoryId: String?,
        partido: Boolean
    ): Boolean {
        val zone = ZoneId.systemDefault()
        // Hoy: la hora actual; otra fecha: mediodía de ese día.
        val instant = if (fecha == LocalDate.now()) Instant.now()
            else fecha.atTime(12, 0).atZone(zone).toInstant()
        val expense = Expense(
            userId = userId, amount = monto, type = "expense",
            categoryId = categoryId, accountId = accountId,
            title = nombre.trim(), title_source = "manual",
            tags = listOf("manual"),
            recurring_expense_id = recurrenteId,
            occurred_at = Timestamps.format(instant)
        )

        try {
            val month = YearMonth.from(fecha)
            val rangoGastos = if (partido) {
                // For a split charge, the window is the three days before through the three days
                // after the date, with the end excluded.
                fecha.minusDays(3) to fecha.plusDays(4)
            } else {
                // Outside a split charge, the range runs from three days before the 1st of the
                // month up to, but not including, the 1st of the next month. A charge paid up to
                // three days early still counts for this month.
                month.atDay(1).minusDays(3) to month.plusMonths(1).atDay(1)
            }
            val existentes = postgrest.from("moneylog_expenses")
                .select(Columns.list("recurring_expense_id")) {
                    filter {
                        eq("recurring_expense_id", recurrenteId)
                        // Both bounds are local midnight in the same zone as the instant, so the
                        // range and the stored timestamp agree. The lt below keeps the end
                        // exclusive.
                        gte("occurred_at", Timestamps.format(rangoGastos.first.atStartOfDay(zone).toInstant()))
                        lt("occurred_at", Timestamps.format(rangoGastos.second.atStartOfDay(zone).toInstant()))
                    }
                }
                .decodeList<RecurrenteDeUnGasto>()

            /** Con conexión: si ya hay un gasto de este concepto en el rango, no duplicar. */
            if (existentes.isEmpty()) {
                postgrest.from("moneylog_expenses").insert(expense)
            }
            // It returns true even when a duplicate meant nothing was inserted.
            return true
        } catch (e: Exception) {
            // Only offline failures fall through to the local queue. Any other error reaches the
            // caller.
            if (!sinConexion(e)) throw e
        }

        /** Sin conexión: anti-duplicado local (lo ya encolado cuenta). */
        val pendientes = db.expenseDao().getUnsynced()
        // This check ignores the date. Any unsynced expense for this concept blocks a new queued
        // one.
        if (pendientes.any { it.recurringExpenseId == recurrenteId }) return false
        cacheLocally(expense)
        return false
    }

    /**
     * Registro de una transferencia entre dos cuentas. Es double-entry sin
     * tocar moneylog_accounts: dos movimientos gemelos. La cuenta origen baja
     * (type=expense) y la destino sube (type=income).
     */
    suspend fun saveTransfer(
        userId: String,
        fromAccountId: String,
        fromAccountName: String,
        toAccountId: String,
        toAccountName: String,
        amount: Double,
        occurredAt: Instant
    ) {
        postgrest.from("moneylog_expenses").insert(
            transferencia(userId, fromAccountId, fromAccountName, toAccountId, toAccountName, amount, occurredAt)
        )
    }

    /** Los dos movimientos gemelos de una transferencia, marcados con el tag "transfer". */
    fun transferencia(
        userId: String,
        fromAccountId: String,
        fromAccountName: String,
        toAccountId: String,
        toAccountName: String,
        amount: Double,
        occurredAt: Instant
    ): List<Expense> {
        val timestamp = Timestamps.format(occurredAt)
        val tags = listOf("transfer")
        // Both entries carry the same positive amount and timestamp. The type alone sets the
        // direction.
        return listOf(
            Expense(
                userId = userId, amount = amount, type = "expense",
                categoryId = null,
                accountId = fromAccountId, title = "Transferencia → $toAccountName",
                title_source = "transfer", tags = tags,
                occurred_at = timestamp
            ),
            Expense(
                userId = userId, amount = amount, type = "income",
                categoryId = null,
                accountId = toAccountId, title = "Transferencia de $fromAccountName",
                title_source = "transfer", tags = tags,
                occurred_at = timestamp
            )
        )
    }
}
