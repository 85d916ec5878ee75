/*
 * Saves a recurring expense's amount for one month, then rebuilds the day's payday checklist into
 * the caller's shared states. On success the steps run in order: store the amount, close the
 * editor, show the saved toast, reload the checklist, then call onChanged. Any failure other than
 * cancellation is logged and shown to the user through the error state.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.data.repository.RecurringExpenseAmountRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.AlcanceDeCuenta
import com.zenlara.app.recurring.RecurringProvisioningPlan
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// Guarda el monto del mes y recarga la lista del día.
internal class GuardarMontoAction(
    private val userId: String,
    private val id: String,
    private val month: YearMonth,
    private val amount: Double,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val editingAmountFor: MutableState<String?>,
    private val date: LocalDate,
    private val expenseRepository: ExpenseRepository,
    private val checklistRepository: PaydayChecklistRepository,
    private val recordedAmounts: MutableState<Map<String, Map<YearMonth, Double>>>,
    private val variableToday: MutableState<Set<String>>,
    private val cuentaDelPago: MutableState<String?>,
    private val cuentasParaElegir: MutableState<List<Account>>,
    private val cuentaIngresoSel: MutableState<String?>,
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
    private val items: MutableState<List<PaydayChecklistItem>>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    // This runs in the caller's coroutine, so the steps below execute one after another.
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            // A new repository is created on every save. If this call throws, none of the later
            // steps run, so the editor stays open and no toast appears.
            RecurringExpenseAmountRepository().setAmount(userId, id, month, amount)
            // Clearing the edited id closes the editor, and this happens only after the amount was
            // stored.
            editingAmountFor.value = null
            MoneyLogToast.saved(context)
            // The reload writes fresh results into every state passed in, so totals and items
            // reflect the new amount. If the reload throws, the amount is already saved and the
            // toast already shown, yet the user still sees the error message below.
            loadOrGenerateChecklistSafely(
                date = date,
                userId = userId,
                expenseRepository = expenseRepository,
                context = context,
                checklistRepository = checklistRepository,
                recordedAmounts = recordedAmounts,
                variableToday = variableToday,
                cuentaDelPago = cuentaDelPago,
                cuentasParaElegir = cuentasParaElegir,
                cuentaIngresoSel = cuentaIngresoSel,
                paydayExpense = paydayExpense,
                itemNames = itemNames,
                cobranAntes = cobranAntes,
                prioridadDeDeuda = prioridadDeDeuda,
                slotSharesFromHistory = slotSharesFromHistory,
                recurringToday = recurringToday,
                ingresoEsperado = ingresoEsperado,
                vacacionesDeHoy = vacacionesDeHoy,
                cubiertoPorVacaciones = cubiertoPorVacaciones,
                provisioning = provisioning,
                tarjetaGuarda = tarjetaGuarda,
                transferidoA = transferidoA,
                fechaSiguientePago = fechaSiguientePago,
                alcances = alcances,
                items = items,
                error = error,
            )
            // This runs only when both the save and the reload returned without throwing.
            onChanged()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of being reported
            // as a failed save.
            throw e
        } catch (e: Exception) {
            // The exception is logged through LogSafe.of rather than passed to the log directly.
            Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(e))
            // Setting the error state is how the screen learns of the failure, with a generic
            // message.
            error.value = "No se pudo guardar."
        }
    }
}
