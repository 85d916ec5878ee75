package com.zenlara.app.data.repository

import android.content.Context
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import com.zenlara.app.logging.RemoteErrorLogger
import com.zenlara.app.notifications.parser.TransactionType
import com.zenlara.app.recurring.CobroDeRecurrente
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant

class ExpenseRepository(
    supabase: SupabaseClient,
    context: Context? = null
) {
    private val postgrest: Postgrest = MoneyLogSupabase.client.postgrest

    companion object

    suspend fun saveManual(
        amount: Double,
        type: TransactionType,
        categoryId: String?,
        occurredAt: Instant,
        userId: String,
        source: String = "manual",
        accountId: String? = null,
        merchant: String? = null,
        pricePerLiter: Double? = null,
        // Cobro de un cargo recurrente: si viene, se liga directo a esa
        // plantilla. En null aplica el flujo normal de coincidencia según
        // la fuente.
        recurringExpenseId: String? = null
    ): Boolean {
        val expense = Expense(
            userId = userId,
            amount = amount,
            type = if (type == TransactionType.INCOME) "income" else "expense",
            categoryId = categoryId,
            accountId = accountId,
            merchant = merchant?.takeIf { it.isNotBlank() },
            source = source,
            sourceMessageIds = listOf(source),
            pricePerLiter = pricePerLiter,
            occurredAt = Timestamps.format(occurredAt)
        )
        // Returns true when the row reached the server and false when it was only cached offline.
        // Any error other than a lost connection propagates to the caller.
        return try {
            // Only manual and receipt sources go through automatic matching against recurring
            // templates. Any other source is saved unlinked.
            val (final, cobro) = when {
                // Cobro de recurrente explícito: se liga a esa plantilla.
                recurringExpenseId != null -> {
                    val ligado = expense.copy(recurringExpenseId = recurringExpenseId)
                    val todas = RecurringExpenseRepository().getAll(userId)
                    val plantilla = todas.firstOrNull { it.id == recurringExpenseId }
                    // An unknown template id still links the expense, but with no match nothing
                    // gets adjusted.
                    ligado to plantilla?.let { CobroDeRecurrente.Coincidencia(it, null) }
                }
                source in setOf("manual", "receipt") -> ligarARecurrente(expense)
                else -> expense to null
            }
            postgrest.from("moneylog_expenses").insert(listOf(final))
            // The template is adjusted only after the insert succeeds, so a failed insert never
            // changes it.
            if (cobro != null) ajustarRecurrente(cobro, final)
            true
        } catch (e: Exception) {
            if (!sinConexion(e)) throw e
            // Sin conexión: se guarda en caché local.
            cacheLocally(expense.copy(recurringExpenseId = recurringExpenseId))
            RemoteErrorLogger.log(
                origen = "ExpenseRepository.saveManual",
                mensaje = e.message ?: "IOException sin mensaje",
                userId = userId
            )
            false
        }
    }

}
