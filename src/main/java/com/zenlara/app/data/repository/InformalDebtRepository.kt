/*
 * Stores and reads informal debts and their partial payments through the Supabase PostgREST
 * client, using two tables: debts filtered by id or user_id, and payments filtered by id or
 * debt_id. Debt edits, deletions and settlement each take a debt id, while payment totals and
 * lists are computed in the app from every payment row of one debt. Payments with no paidAt sort
 * last in the payments list. Recording or deleting payments never changes a debt's status; only
 * markPaid sets it.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.InformalDebtPayment
import com.zenlara.app.format.TextCase
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns

class InformalDebtRepository {
    /**
     * The client is read once when the repository is built, so SupabaseClientProvider.client must
     * be ready before construction.
     */
    private val postgrest = SupabaseClientProvider.client.postgrest

    suspend fun getAll(userId: String): List<InformalDebt> {
        return postgrest.from("moneylog_informal_debts")
            .select(columns = Columns.ALL) { filter { eq("user_id", userId) } }
            .decodeList<InformalDebt>().map { it.copy(personName = TextCase.sentence(it.personName)) }
    }

    suspend fun add(debt: InformalDebt) {
        postgrest.from("moneylog_informal_debts").insert(listOf(debt))
    }

    suspend fun delete(id: String) {
        postgrest.from("moneylog_informal_debts").delete { filter { eq("id", id) } }
    }

    /**
     * Sets status to the literal "paid" and stores paidAt as the given string, with no format
     * check.
     */
    suspend fun markPaid(id: String, paidAt: String) {
        postgrest.from("moneylog_informal_debts")
            .update({
                set("status", "paid")
                set("paid_at", paidAt)
            }) {
                filter { eq("id", id) }
            }
    }

    /** Total já quitado de uma dívida (soma das amortizações registradas). */
    suspend fun paidSoFar(debtId: String): Double =
        postgrest.from("moneylog_informal_debt_payments")
            .select(columns = Columns.ALL) { filter { eq("debt_id", debtId) } }
            .decodeList<InformalDebtPayment>()
            .sumOf { it.amount }

    /** Registra uma amortização parcial. */
    suspend fun addPayment(debtId: String, amount: Double) {
        // The amount is not compared with the remaining balance, so payments can add up to more
        // than the debt.
        postgrest.from("moneylog_informal_debt_payments")
            .insert(listOf(InformalDebtPayment(debtId = debtId, amount = amount)))
    }

    /** Edita os campos de uma dívida informal. Status/data de quitação não mudam aqui. */
    suspend fun update(
        id: String,
        personName: String,
        description: String?,
        amount: Double,
        direction: String,
        dueDate: String?,
        priority: String,
    ) {
        // A null description or dueDate is written as null, clearing the stored value rather than
        // keeping it.
        postgrest.from("moneylog_informal_debts").update({
            set("person_name", personName)
            set("description", description)
            set("amount", amount)
            set("direction", direction)
            set("due_date", dueDate)
            set("priority", priority)
        }) { filter { eq("id", id) } }
    }

    /** Amortizações de uma dívida, da mais recente para a mais antiga. */
    suspend fun payments(debtId: String): List<InformalDebtPayment> =
        postgrest.from("moneylog_informal_debt_payments")
            .select(columns = Columns.ALL) { filter { eq("debt_id", debtId) } }
            .decodeList<InformalDebtPayment>()
            .sortedByDescending { it.paidAt ?: "" }

    /** Apaga uma amortização. */
    suspend fun deletePayment(paymentId: String) {
        // The debt's status stays as it is, even if its paid total drops below the debt amount.
        postgrest.from("moneylog_informal_debt_payments")
            .delete { filter { eq("id", paymentId) } }
    }
}
