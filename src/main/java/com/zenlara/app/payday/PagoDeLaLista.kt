package com.zenlara.app.payday

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.InformalDebtPayment
import com.zenlara.app.data.model.LoanPayment
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.model.SavingsGoalContribution
import com.zenlara.app.data.repository.InformalDebtRepository
import io.github.jan.supabase.postgrest.postgrest

/**
 * Marcar / desmarcar un ítem de la lista de día de pago.
 * Al MARCAR se crea el registro espejo: pago de préstamo/deuda/meta, transferencia
 * entre cuentas para el abono a tarjeta, y/o egreso para cargar la deuda (préstamo/deuda informal).
 * Al DESMARCAR se revierte todo y el ítem vuelve a "por hacer".
 */
object PagoDeLaLista {
    private val db get() = SupabaseClientProvider.client.postgrest

    /**
     * Only savings-goal items are reported as registering a payment, even though loan and debt
     * items also insert one in marcar.
     */
    fun registraPago(itemType: String): Boolean = itemType == "savings_goal"

    /** Marca el ítem y crea su registro espejo en el mes del día de pago. */
    suspend fun marcar(
        item: PaydayChecklistItem,
        userId: String,
        cuentaId: String?,
        nombre: String
    ): PaydayChecklistItem {
        var pagoId: String? = null
        var gastoId: String? = null
        val fecha = item.paydayDate

        // 1) Pago al préstamo / deuda / meta (registro espejo en su ledger).
        when (item.itemType) {
            "loan" -> pagoId = db.from("moneylog_loan_payments")
                .insert(LoanPayment(loanId = item.itemRefId, amount = item.amount, paidAt = fecha)) { select() }
                .decodeSingle<LoanPayment>().id
            // Deuda informal: registramos su pago y, si con éste se liquida, la marcamos como
            // pagada. Si aún falta, sigue pendiente.
            "debt" -> {
                // The payment is inserted before paidSoFar is read, so the total already includes
                // this amount when deciding whether the debt is now settled.
                pagoId = db.from("moneylog_informal_debt_payments")
                    .insert(InformalDebtPayment(debtId = item.itemRefId, amount = item.amount)) { select() }
                    .decodeSingle<InformalDebtPayment>().id
                val repo = InformalDebtRepository()
                val deuda = repo.getAll(userId).firstOrNull { it.id == item.itemRefId }
                // Payment amounts are doubles, so the paid total is compared with a 0.005
                // tolerance; a total such as 99.999 against an amount of 100.00 still counts as
                // settled.
                if (deuda != null && repo.paidSoFar(item.itemRefId) >= deuda.amount - 0.005) {
                    repo.markPaid(item.itemRefId, fecha)
                }
            }
            "savings_goal" -> pagoId = db.from("moneylog_savings_goal_contributions")
                .insert(SavingsGoalContribution(goalId = item.itemRefId, amount = item.amount)) { select() }
                .decodeSingle<SavingsGoalContribution>().id
        }

        // 2) Espejo del abono a tarjeta: registra
        //    a) TRANSFERENCIA de la cuenta origen a la tarjeta, y
        //    b) PAGO de tarjeta con el dinero que acaba de llegar.
        // La transferencia queda en gastoId y el pago en pagoId.
        if (item.itemType == "card" && cuentaId != null) {
            // The payday date is pinned to noon in the device zone so the instant stays on the
            // same calendar day for nearby time zones and the record lands in the payday month.
            val fechaTs = Timestamps.format(
                java.time.LocalDate.parse(fecha).atTime(12, 0)
                    .atZone(java.time.ZoneId.systemDefault()).toInstant()
            )
            // a) Transferencia desde la cuenta origen hacia la tarjeta
            gastoId = db.from("moneylog_expenses")
                .insert(marcarFila(userId, item, fechaTs, "expense", cuentaId, "Transferencia → $nombre")) { select() }
                .decodeSingle<Expense>().id
            // b) Pago de tarjeta: ingreso en la tarjeta.
            pagoId = db.from("moneylog_expenses")
                .insert(marcarFila(userId, item, fechaTs, "income", item.itemRefId, "Pago de tarjeta")) { select() }
                .decodeSingle<Expense>().id
        }

        // 3) Préstamo o deuda informal: egreso con categoría "debt" en la cuenta de origen.
        if (item.itemType == "loan" || item.itemType == "debt") {
            val fechaTs = Timestamps.format(
                java.time.LocalDate.parse(fecha).atTime(12, 0)
                    .atZone(java.time.ZoneId.systemDefault()).toInstant()
            )
            // cuentaId may be null here, which leaves the debt expense without a source account;
            // the card branch, in contrast, is skipped entirely when cuentaId is null.
            gastoId = db.from("moneylog_expenses").insert(
                Expense(null, userId, item.amount, "expense", null, cuentaId,
                    "Pago a $nombre", "debt", listOf("debt"), occurredAt = fechaTs)
            ) { select() }.decodeSingle<Expense>().id
        }

        // The row stores both ids so that desmarcar can delete exactly these mirror records; for a
        // card, pagoId is the income row and gastoId is the transfer row.
        db.from("moneylog_payday_checklist_items").update({
            set("checked", true)
            set("pago_id", pagoId)
            set("gasto_id", gastoId)
        }) { filter { eq("id", item.id!!) } }

        return item.copy(checked = true, pagoId = pagoId, gastoId = gastoId)
    }

    /**
     * Both halves of a card payment share the "transfer" category and tag, so they can be told
     * apart from ordinary spending.
     */
    private fun marcarFila(
        userId: String,
        item: PaydayChecklistItem,
        ts: String,
        type: String,
        cuentaId: String?,
        descripcion: String
    ) = Expense(null, userId, item.amount, type, null, cuentaId, descripcion, "transfer", listOf("transfer"), occurredAt = ts)

    /** Quita el ítem de la lista "ya pagado": borra el espejo y lo deja "por hacer". */
    suspend fun desmarcar(item: PaydayChecklistItem): PaydayChecklistItem {
        // Borra el registro espejo en su ledger.
        item.pagoId?.let { pid ->
            val tabla = when (item.itemType) {
                "loan" -> "moneylog_loan_payments"
                "debt" -> "moneylog_informal_debt_payments"
                "card" -> "moneylog_expenses"
                else -> "moneylog_savings_goal_contributions"
            }
            // For items of type "card", pagoId points at the income row in moneylog_expenses, not
            // at a separate ledger table.
            db.from(tabla).delete { filter { eq("id", pid) } }
            // Al deshacer el pago de una deuda informal, vuelve a "pendiente".
            if (item.itemType == "debt") {
                // The debt is set back to pending whenever a debt payment is undone, even if
                // earlier payments alone would still cover the amount.
                db.from("moneylog_informal_debts").update({
                    set("status", "pending")
                    setToNull("paid_at")
                }) { filter { eq("id", item.itemRefId) } }
            }
        }
        // Borra el gasto espejo.
        item.gastoId?.let { gid ->
            db.from("moneylog_expenses").delete { filter { eq("id", gid) } }
        }
        // The checklist row is reset after the mirror records are deleted, so a failure partway
        // through leaves it marked checked with its ids intact, and the undo can be retried.
        db.from("moneylog_payday_checklist_items").update({
            set("checked", false)
            setToNull("pago_id")
            setToNull("gasto_id")
        }) { filter { eq("id", item.id!!) } }
        return item.copy(checked = false, pagoId = null, gastoId = null)
    }
}
