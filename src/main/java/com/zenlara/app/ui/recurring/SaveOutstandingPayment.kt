/*
 * Records a payment against one recurring expense when run as a no-argument callback, taking the
 * amount from the digits text state and the paid date from the date state. The write runs in a
 * coroutine on the given scope: RecurringExpenseRepository lowers the outstanding balance and
 * ExpenseRepository records the payment as an expense linked to the recurring one. On success the
 * form state is reset
 * and items, ultimosCobros, accounts and recordedAmounts are reloaded. On failure only the error
 * state changes, so the entered amount and date stay for another try.
 */
package com.zenlara.app.ui.recurring

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.notifications.parser.TransactionType
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveOutstandingPayment(
    private val service: RecurringExpense,
    private val scope: CoroutineScope,
    private val outstandingDigits: MutableState<String>,
    private val repository: RecurringExpenseRepository,
    private val context: Context,
    private val outstandingDate: MutableState<String>,
    private val outstandingFor: MutableState<RecurringExpense?>,
    private val userId: String,
    private val contextoCobros: Context,
    private val accountRepository: AccountRepository,
    private val items: MutableState<List<RecurringExpense>>,
    private val ultimosCobros: MutableState<Map<String, YearMonth>>,
    private val accounts: MutableState<List<Account>>,
    private val recordedAmounts: MutableState<Map<String, Map<YearMonth, Double>>>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // An expense without an id ends the call silently, with no coroutine started and no error
        // shown.
        val id = service.id ?: return
        // Unparseable or empty input is recorded as zero
        val amount = MoneyLogAmountFormat.toDoubleOrNull(outstandingDigits.value) ?: 0.0
        // The amount is read before launching, but outstandingDate.value is read only once the
        // coroutine builds the repository call.
        scope.launch {
            // El abono baja el saldo pendiente del recurrente y queda como gasto ligado a él, en la
            // fecha elegida.
            runCatching {
                val occurredAt = LocalDate.parse(outstandingDate.value).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
                repository.setOutstanding(id, (service.outstandingBalance - amount).coerceAtLeast(0.0), service.outstandingTargetDate)
                try {
                    ExpenseRepository(DatabaseProvider.get(context.applicationContext)).saveManual(
                        amount = amount,
                        type = TransactionType.EXPENSE,
                        categoryId = service.categoryId,
                        occurredAt = occurredAt,
                        userId = userId,
                        accountId = service.accountId,
                        merchant = service.name,
                        recurringExpenseId = id,
                    )
                } catch (e: Exception) {
                    repository.setOutstanding(id, service.outstandingBalance, service.outstandingTargetDate)
                    throw e
                }
            }.fold(
                onSuccess = {
                    outstandingFor.value = null
                    outstandingDate.value = LocalDate.now().toString()
                    refreshRecurringExpenses(
                        repository, userId, contextoCobros, accountRepository, items, ultimosCobros, accounts, recordedAmounts,
                    )
                },
                onFailure = { t ->
                    if (t is CancellationException) throw t
                    Log.w("MoneyLog", "No se pudo registrar el cobro", LogSafe.of(t))
                    error.value = t.message ?: "No se pudo registrar el cobro"
                }
            )
        }
    }
}
