/*
 * Saves a new loan balance reading when invoked as a click handler. Parsing runs synchronously,
 * and the save runs in the coroutine scope. guardandoSaldo stays true until the finally block
 * clears it. After saving, the readings are reloaded, and if the loan has no abono mode the code
 * tries to infer one from the latest extra payment. The form then closes; on failure an error
 * string is set instead.
 */
package com.zenlara.app.ui.savings

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import com.zenlara.app.data.model.LoanPayment
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.Strings
import com.zenlara.app.logging.LogSafe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaveBalanceClickAction(
    private val scope: CoroutineScope,
    private val balanceDigits: MutableState<String>,
    private val guardandoSaldo: MutableState<Boolean>,
    private val repo: LoanRepository,
    private val loanId: String,
    private val loan: Loan,
    private val strings: Strings,
    private val balanceDate: MutableState<String>,
    private val lecturas: MutableState<List<LoanBalance>>,
    private val pagos: MutableState<List<LoanPayment>>,
    private val prestamo: MutableState<Loan?>,
    private val showBalanceForm: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Unparseable input returns silently, before the busy flag is set or anything is launched.
        val valor = MoneyLogAmountFormat.toDoubleOrNull(balanceDigits.value) ?: return
        guardandoSaldo.value = true
        scope.launch {
            try {
                repo.addBalance(
                    LoanBalance(loanId = loanId, balance = valor, asOf = balanceDate.value),
                )
                // The readings are reloaded from the repository so that the inference below sees
                // the reading just added.
                lecturas.value = repo.getBalances(loanId)
                // Una lectura de saldo en un préstamo sin modo de abono conocido
                // es una pista más de qué aplica el banco al último abono extra.
                if (loan.abonoMode == null) {
                    // The latest extra payment is chosen by paidAt; with no extra payments,
                    // inference is skipped.
                    val ultimoExtra =
                        pagos.value
                            .filter { it.isExtra }
                            .maxByOrNull { it.paidAt }
                    if (ultimoExtra != null) {
                        val modo =
                            com.zenlara.app.loans.ModoDelBanco
                                .deducir(loan, ultimoExtra, lecturas.value)
                        if (modo != com.zenlara.app.loans.ModoDelBanco.Modo.NO_SE_SABE) {
                            // CAPITAL maps to "capital" and any other known mode maps to "cuotas".
                            val v = if (modo == com.zenlara.app.loans.ModoDelBanco.Modo.CAPITAL) "capital" else "cuotas"
                            repo.setAbonoMode(loanId, v)
                            prestamo.value = loan.copy(abonoMode = v)
                        }
                    }
                }
                // The form is hidden only if every step above succeeded.
                showBalanceForm.value = false
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine cancels instead of showing a save
                // error.
                throw e
            } catch (e: Exception) {
                Log.e("MoneyLog", "No se pudo guardar el saldo", LogSafe.of(e))
                error.value = strings.loans.balanceSaveError
            } finally {
                guardandoSaldo.value = false
            }
        }
    }
}
