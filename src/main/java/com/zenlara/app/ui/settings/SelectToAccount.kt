/*
 * Handles picking a to-menu account: it stores the id and closes the menu. For a credit account
 * with no amount typed, it also launches a coroutine. That coroutine loads the user's movements
 * and passes this account's dated, signed amounts, with its statement and due days, to
 * SaldoAlCorte.de. It then writes the result's falta into amountDigits.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenlara.app.accounts.SaldoAlCorte
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectToAccount(
    private val account: Account,
    private val scope: CoroutineScope,
    private val toId: MutableState<String?>,
    private val toMenuExpanded: MutableState<Boolean>,
    private val amountDigits: MutableState<String>,
    private val expenseRepository: ExpenseRepository,
    private val userId: String?,
    private val date: MutableState<LocalDate>
) : () -> Unit {
    override fun invoke() {
        toId.value = account.id
        toMenuExpanded.value = false
        // Un abono a tarjeta se prellena con lo que falta según el estado
        // al corte, solo si no se tecleó ya un monto.
        if (account.accountType == "credit" && amountDigits.value.isBlank()) {
            scope.launch {
                try {
                    val movimientos = expenseRepository.getAllForBalance(userId)
                        .filter { it.accountId == account.id }
                        .map {
                            // Each movement becomes its device-zone local date paired with a
                            // signed amount: income stays positive and other types are negated, so
                            // a 200 expense gives -200.
                            Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() to
                                (if (it.type == "income") it.amount else -it.amount)
                        }
                    val estado = SaldoAlCorte.de(
                        saldoInicial = account.initialBalance,
                        movimientos = movimientos,
                        diaDeCorte = account.statementDay,
                        diaDePago = account.paymentDueDay,
                        hoy = date.value
                    )
                    // Blank is checked again because the user may type while the fetch runs; the
                    // 0.005 floor drops sub-cent remainders, so a falta of 0.004 leaves the field
                    // empty.
                    if (estado != null && estado.falta > 0.005 && amountDigits.value.isBlank()) {
                        amountDigits.value = MoneyLogAmountFormat.digitsFor(estado.falta)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the generic catch below does not swallow it and
                    // the coroutine still stops.
                    throw e
                } catch (_: Exception) {
                    // Sin monto sugerido; el usuario teclea el abono.
                }
            }
        }
    }
}
