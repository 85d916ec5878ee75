/*
 * Saves the amount typed in the payday dialog, as a callable action. Calling it first parses the
 * typed digits. Only a readable amount starts a coroutine in the given scope, which writes the
 * amount through the expense repository and then updates the shared dialog state. The id in
 * editingAmountFor picks the path: the payday income savings key stores the payday income under a
 * chosen account, and any other id closes that checklist item's expense for today and records the
 * amount for the month. On success onChanged runs; any failure other than cancellation is logged
 * and put into the error state.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.R
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.AlcanceDeCuenta
import com.zenlara.app.recurring.RecurringProvisioningPlan
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accion de guardar del dialogo: si el monto escrito se puede leer,
 * lo guarda en segundo plano.
 */
internal class SaveAmountAction(
    private val userId: String,
    private val id: String,
    private val month: YearMonth,
    private val scope: CoroutineScope,
    private val context: Context,
    private val expenseRepository: ExpenseRepository,
    private val checklistRepository: PaydayChecklistRepository,
    private val onChanged: () -> Unit,
    private val date: LocalDate,
    private val error: MutableState<String?>,

    // Estado del dialogo que el guardado actualiza.
    private val editingAmountDigits: MutableState<String>,
    private val editingAmountFor: MutableState<String?>,
    private val recordedAmounts: MutableState<Map<String, Map<YearMonth, Double>>>,
    private val variableToday: MutableState<Set<String>>,
    private val cuentaDelPago: MutableState<String?>,
    private val cuentasParaElegir: MutableState<List<Account>>,
    private val cuentaIngresoSel: MutableState<String?>,
    private val items: MutableState<List<PaydayChecklistItem>>,
    private val paydayExpense: MutableState<Expense?>,
    private val itemNames: MutableState<Map<String, String>>,
    private val cobranAntes: MutableState<Set<String>>,
    private val prioridadDeDeuda: MutableState<Map<String, String>>,
    private val slotSharesFromHistory: MutableState<Boolean>,
    private val recurringToday: MutableState<List<RecurringExpense>>,
    private val ingresoEsperado: MutableState<Double>,
    private val vacacionesDeHoy: MutableState<Expense?>,
    private val cubiertoPorVacaciones: MutableState<LocalDate?>,
    private val provisioning: MutableState<RecurringProvisioningPlan.Plan?>,
    private val tarjetaGuarda: MutableState<Double>,
    private val transferidoA: MutableState<Map<String, Double>>,
    private val fechaSiguientePago: MutableState<LocalDate?>,
    private val alcances: MutableState<Map<String, Pair<Double, List<AlcanceDeCuenta.Cobro>>>>,
) : () -> Unit {
    override fun invoke() {
        // When the digits cannot be read as an amount, nothing happens: no coroutine starts, no
        // error is shown and the dialog state stays as it was.
        val parsed = MoneyLogAmountFormat.toDoubleOrNull(editingAmountDigits.value)
        if (parsed != null) {
            // The save runs asynchronously, so invoke returns before the repository call ends, and
            // the state updates below happen only after that call succeeds.
            scope.launch {
                    try {
                        if (editingAmountFor.value == paydayIncomeSavingsKey) {
                            // The account is chosen in this order: the selected income account
                            // unless it is null or blank, then the first primary account, then the
                            // first account whose accountType is "savings". If none of these
                            // exists, the id passed is null.
                            val cuentaIngresoId = cuentaIngresoSel.value
                                ?.takeIf { it.isNotBlank() }
                                ?: cuentasParaElegir.value.firstOrNull { it.isPrimary }?.id
                                ?: cuentasParaElegir.value.firstOrNull { it.accountType == "savings" }?.id
                            expenseRepository.guardarIngresoDeNomina(
                                userId = userId,
                                id = id,
                                monthKey = month.toStorageKey(),
                                paydayDate = date,
                                amount = parsed,
                                accountId = cuentaIngresoId,
                            )
                            // The expected income changes only after the repository call returns,
                            // so a failed save leaves the old value in place.
                            ingresoEsperado.value = parsed
                        } else {
                            // single throws unless exactly one checklist row has the edited id,
                            // and that exception ends in the save error below. The paying account
                            // is sent only for an amount above zero, so zero or a negative amount
                            // goes with a null account.
                            expenseRepository.guardarGastoCerradoHoy(
                                userId = userId,
                                id = id,
                                monthKey = month.toStorageKey(),
                                paydayDate = date,
                                item = items.value.single { it.id == editingAmountFor.value },
                                amount = parsed,
                                cuentaDelPagoId = cuentaDelPago.value.takeIf { parsed > 0 },
                            )
                            // Adds or overwrites this month's amount for the item and keeps its
                            // other months. For example, {a: {Jan: 10.0}} with 25.0 saved for Feb
                            // becomes {a: {Jan: 10.0, Feb: 25.0}}.
                            recordedAmounts.value = recordedAmounts.value + (editingAmountFor.value!! to (recordedAmounts.value[editingAmountFor.value]
                                .orEmpty() + (month to parsed)))
                            val cerradoId = editingAmountFor.value!!
                            // Once a closed amount is stored, the item stops counting as variable
                            // for today.
                            variableToday.value = variableToday.value - cerradoId
                            // Recuerda a quien cobra antes, salvo el primero del listado.
                            val cobrador = itemNames.value[cerradoId]
                                ?.takeUnless { it.isBlank() }
                            // This compares the item id with the id of the first item in the
                            // checklist.
                            val esPrimeroDelListado = cerradoId ==
                                items.value.firstOrNull()?.id
                            // A missing or blank name is never added, and because cobranAntes is a
                            // set, a name that is already there is not added twice.
                            if (cobrador != null && !esPrimeroDelListado) {
                                cobranAntes.value = cobranAntes.value + cobrador
                            }
                            // Clearing the edited id closes the amount editor; only the
                            // closed-expense path clears it.
                            editingAmountFor.value = null
                        }
                        // Runs only after either path has finished without throwing.
                        onChanged()
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so the coroutine ends as cancelled and is not
                        // reported as a failed save.
                        throw cancelled
                    } catch (exception: Exception) {
                        Log.e(
                            "MoneyLog",
                            context.getString(R.string.error_save_amount),
                            LogSafe.of(exception),
                        )
                        // The same resource string serves as the log message and as the message
                        // shown to the user.
                        error.value = context.getString(R.string.error_save_amount)
                    }
                }
        }
    }
}
