/*
 * Reads and writes loans, their dated balance snapshots and their payments through three Supabase
 * Postgrest tables, linked by loan id. Loan names are passed through TextCase.sentence on every
 * read. getPendientes builds on the other reads: it loads every visible loan and keeps those with
 * status "active". For each one it fetches balances and merged payments in parallel, then asks
 * SaldoEstimado whether anything is still owed. Payroll-deducted loans also get virtual payments,
 * built by PagosDePlanilla from the user's payment schedule.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import com.zenlara.app.data.model.LoanPayment
import com.zenlara.app.format.TextCase
import com.zenlara.app.loans.PagosDePlanilla
import com.zenlara.app.loans.SaldoEstimado

import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class LoanRepository {

    private val postgrest: Postgrest = SupabaseClientProvider.client.postgrest

    suspend fun getAll(userId: String): List<Loan> =
        postgrest.from("moneylog_loans").select { filter { eq("user_id", userId) } }
            .decodeList<Loan>().map { it.copy(name = TextCase.sentence(it.name)) }

    // Todos los créditos visibles, sin filtrar por usuario.
    suspend fun getAllVisible(): List<Loan> =
        postgrest.from("moneylog_loans").select()
            .decodeList<Loan>().map { it.copy(name = TextCase.sentence(it.name)) }

    // Créditos activos con saldo pendiente (o sin saldo estimable).
    suspend fun getPendientes(): List<Loan> = coroutineScope {
        // Each active loan gets its own child coroutine. mapNotNull awaits them in list order, so
        // the result keeps the original loan order. A failure in any child cancels the whole
        // coroutineScope.
        getAllVisible()
            .filter { it.status == "active" }
            .map { loan ->
                async {
                    // A loan without an id cannot be looked up, so it is kept as pending.
                    val id = loan.id ?: return@async loan
                    val balancesDeferred = async { getBalances(id) }
                    val paymentsDeferred = async { getPayments(loan) }  // incluye virtuales de planilla
                    val balances = balancesDeferred.await()
                    val pagos = paymentsDeferred.await()
                    val saldo = SaldoEstimado.de(balances, pagos)
                    // A loan stays when no estimate is possible or more than 0.005 remains, so a
                    // tiny residue counts as paid. For example, 0.004 drops the loan and 0.01
                    // keeps it.
                    if (saldo == null || saldo.estimado > 0.005) loan else null
                }
            }
            .mapNotNull { it.await() }
    }

    suspend fun getBalances(loanId: String): List<LoanBalance> =
        postgrest.from("moneylog_loan_balances").select {
            filter { eq("loan_id", loanId) }
            // Snapshots come back oldest first.
            order("as_of", order = Order.ASCENDING)
        }.decodeList()

    suspend fun getPayments(loanId: String): List<LoanPayment> =
        postgrest.from("moneylog_loan_payments").select {
            filter { eq("loan_id", loanId) }
            // Real payments come back oldest first by paid_at.
            order("paid_at", order = Order.ASCENDING)
        }.decodeList()

    // Pagos reales + pagos virtuales de planilla, ordenados por fecha de pago.
    suspend fun getPayments(loan: Loan): List<LoanPayment> {
        val id = loan.id ?: return emptyList()
        val reales = getPayments(id)
        if (!loan.payrollDeducted) return reales
        // A failed schedule lookup falls back to a null config for PagosDePlanilla.virtuales.
        // Cancellation is rethrown so the generic catch does not swallow coroutine cancellation.
        val config = try {
            PaymentScheduleRepository().get(loan.userId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Sorting by paidAt interleaves virtual and real payments by date.
        return (reales + PagosDePlanilla.virtuales(loan, config)).sortedBy { it.paidAt }
    }

    // `select()` para que el insert devuelva la fila creada.
    suspend fun add(loan: Loan): Loan {
        val table = postgrest.from("moneylog_loans")
        val results = table.insert(listOf(loan)) {
            select()
        }.decodeList<Loan>()
        // first() throws NoSuchElementException if the insert returns no rows.
        return results.first()
    }

    suspend fun update(loan: Loan) {
        // Without an id the update silently does nothing. abono_mode is not written here;
        // setAbonoMode writes it.
        val id = loan.id ?: return
        postgrest.from("moneylog_loans").update({
            set("name", loan.name)
            set("lender", loan.lender)
            set("account_id", loan.accountId)
            set("recurring_expense_id", loan.recurringExpenseId)
            set("original_amount", loan.originalAmount)
            set("annual_rate", loan.annualRate)
            set("term_months", loan.termMonths)
            set("payment_amount", loan.paymentAmount)
            set("first_payment_date", loan.firstPaymentDate)
            set("payment_to_loan_override", loan.paymentToLoanOverride)
            set("status", loan.status)
            set("payroll_deducted", loan.payrollDeducted)
            set("payroll_per_payday", loan.payrollPerPayday)
            set("skip_december", loan.skipDecember)
            set("remaining_payments", loan.remainingPayments)
            set("remaining_as_of", loan.remainingAsOf)
        }) { filter { eq("id", id) } }
    }

    suspend fun delete(id: String) {
        postgrest.from("moneylog_loans").delete { filter { eq("id", id) } }
    }

    suspend fun setAbonoMode(id: String, modo: String?) {
        // Passing null for modo stores null in abono_mode.
        postgrest.from("moneylog_loans").update({ set("abono_mode", modo) }) {
            filter { eq("id", id) }
        }
    }

    suspend fun addBalance(balance: LoanBalance) {
        val t = postgrest.from("moneylog_loan_balances")
        // A second snapshot for the same loan_id and as_of overwrites the existing row instead of
        // adding one, because ignoreDuplicates is false.
        t.upsert(
            listOf(balance),
            onConflict = "loan_id,as_of",
            ignoreDuplicates = false
        )
    }

    suspend fun addPayment(payment: LoanPayment) {
        val t = postgrest.from("moneylog_loan_payments")
        // This is a plain insert, so repeated payments are stored as separate rows.
        t.insert(listOf(payment))
    }
}
