package com.zenlara.app.data.repository

import android.util.Log
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.recurring.CobroDeRecurrente
import com.zenlara.app.recurring.PartesDeRecurrente
import com.zenlara.app.recurring.PaydaySlotShares
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException

class ExpenseRepository(
    private val postgrest: Postgrest
) {
    companion object {
        private const val TABLE_NAME = "moneylog_expenses"
    }

    /**
     * Marca [expense] con el recurrente del que salió, si lo hay. Best-effort:
     * cualquier falla deja el gasto sin vincular y se registra en el log.
     * Solo se buscan recurrentes para gastos con comercio.
     */
    private suspend fun ligarARecurrente(
        expense: Expense
    ): Pair<Expense, CobroDeRecurrente.Coincidencia?> {
        val merchant = expense.merchant
        if (expense.type != "expense" || merchant.isNullOrBlank()) {
            return expense to null
        }
        return try {
            val pagado = Timestamps.parse(expense.occurredAt)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
            val mes = YearMonth.from(pagado)
            val recurrentes = RecurringExpenseRepository().getAll(expense.userId)
            // With no active recurring expense nothing can match, so the month query is skipped.
            if (recurrentes.none { it.active }) {
                return expense to null
            }
            // Recurrentes ya vinculados a algún gasto del mismo mes.
            val zona = ZoneId.systemDefault()
            val yaVinculados = postgrest.from(TABLE_NAME)
                .select(Columns.list("recurring_expense_id")) {
                    filter {
                        eq("user_id", expense.userId)
                        // Half-open window in the same zone used for the payment date: a March
                        // payment queries from March 1 00:00 up to, not including, April 1 00:00.
                        gte("occurred_at", Timestamps.format(mes.atDay(1).atStartOfDay(zona).toInstant()))
                        lt("occurred_at", Timestamps.format(mes.plusMonths(1).atDay(1).atStartOfDay(zona).toInstant()))
                    }
                }
                .decodeList<RecurrenteDeUnGasto>()
                .mapNotNull { it.recurringExpenseId }
                .toSet()
            // Per-slot shares are loaded only when some recurring expense is split; otherwise the
            // even split is used.
            val repartos = if (
                recurrentes.any { PartesDeRecurrente.esPartido(it) }
            ) {
                PaydaySlotShares
                    .load(expense.userId, this)
            } else {
                PaydaySlotShares.EVEN
            }
            val coincidencia = CobroDeRecurrente.buscar(
                amount = expense.amount,
                esGasto = true,
                merchant = merchant,
                fechaPago = pagado,
                recurrentes = recurrentes,
                yaVinculados = yaVinculados,
                repartos = repartos
            )
            if (coincidencia == null) {
                expense to null
            } else {
                val recurrente = coincidencia.recurrente
                // La categoría ya elegida manda; sin ella, el recurrente
                // sugiere la suya. El comercio no se toca.
                expense.copy(
                    categoryId = expense.categoryId ?: recurrente.categoryId,
                    recurringExpenseId = recurrente.id
                ) to coincidencia
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate; otherwise the generic catch below would swallow it and
            // return the expense as if the lookup had just failed.
            throw e
        } catch (e: Exception) {
            Log.e(
                "MoneyLog",
                "No se pudo buscar el recurrente del cobro",
                LogSafe.of(e)
            )
            // Any failure saves the expense unlinked rather than failing the save.
            expense to null
        }
    }
}
