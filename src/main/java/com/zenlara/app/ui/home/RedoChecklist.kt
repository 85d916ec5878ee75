/*
 * Rebuilds the checklist for one payday and writes the results into the many Compose states passed
 * in. When no item is checked, the stored rows for that date are removed first; then loading or
 * generation runs again in either case. Every state is handed unchanged to
 * loadOrGenerateChecklistSafely, which fills them. This function adds only the optional delete
 * step and error reporting. The delete must finish before the reload starts, so the reload never
 * sees the rows being removed.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.AlcanceDeCuenta
import com.zenlara.app.recurring.RecurringProvisioningPlan
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException

/**
 * "Rehacer lista": si nada está marcado, borra la lista guardada de este payday;
 * después la vuelve a cargar o generar.
 */
internal suspend fun redoChecklist(
    checklistRepository: PaydayChecklistRepository,
    userId: String,
    date: LocalDate,
    itemsState: MutableState<List<PaydayChecklistItem>>,
    expenseRepository: ExpenseRepository,
    context: Context,
    recordedAmountsState: MutableState<Map<String, Map<YearMonth, Double>>>,
    variableTodayState: MutableState<Set<String>>,
    cuentaDelPagoState: MutableState<String?>,
    cuentasParaElegirState: MutableState<List<Account>>,
    cuentaIngresoSelState: MutableState<String?>,
    paydayExpenseState: MutableState<Expense?>,
    itemNamesState: MutableState<Map<String, String>>,
    cobranAntesState: MutableState<Set<String>>,
    prioridadDeDeudaState: MutableState<Map<String, String>>,
    slotSharesFromHistoryState: MutableState<Boolean>,
    recurringTodayState: MutableState<List<RecurringExpense>>,
    ingresoEsperadoState: MutableState<Double>,
    vacacionesDeHoyState: MutableState<Expense?>,
    cubiertoPorVacacionesState: MutableState<LocalDate?>,
    provisioningState: MutableState<RecurringProvisioningPlan.Plan?>,
    tarjetaGuardaState: MutableState<Double>,
    transferidoAState: MutableState<Map<String, Double>>,
    fechaSiguientePagoState: MutableState<LocalDate?>,
    alcancesState: MutableState<Map<String, Pair<Double, List<AlcanceDeCuenta.Cobro>>>>,
    errorState: MutableState<String?>
) {
    try {
        // This check reads the in-memory items, not the repository. An empty list counts as
        // nothing checked, so it also triggers the delete. If even one item is checked, the saved
        // rows are kept and only reloaded, so marks already made are not wiped.
        if (itemsState.value.none { it.checked }) {
            // The payday is keyed by date.toString(), which is the ISO yyyy-MM-dd text. This must
            // match the key the loader uses.
            checklistRepository.deleteForPayday(userId, date.toString())
        }
        // Named arguments keep the many MutableState parameters of the same type from being
        // swapped by position.
        loadOrGenerateChecklistSafely(
            date = date,
            userId = userId,
            expenseRepository = expenseRepository,
            context = context,
            checklistRepository = checklistRepository,
            recordedAmounts = recordedAmountsState,
            variableToday = variableTodayState,
            cuentaDelPago = cuentaDelPagoState,
            cuentasParaElegir = cuentasParaElegirState,
            cuentaIngresoSel = cuentaIngresoSelState,
            paydayExpense = paydayExpenseState,
            itemNames = itemNamesState,
            cobranAntes = cobranAntesState,
            prioridadDeDeuda = prioridadDeDeudaState,
            slotSharesFromHistory = slotSharesFromHistoryState,
            recurringToday = recurringTodayState,
            ingresoEsperado = ingresoEsperadoState,
            vacacionesDeHoy = vacacionesDeHoyState,
            cubiertoPorVacaciones = cubiertoPorVacacionesState,
            provisioning = provisioningState,
            tarjetaGuarda = tarjetaGuardaState,
            transferidoA = transferidoAState,
            fechaSiguientePago = fechaSiguientePagoState,
            alcances = alcancesState,
            items = itemsState,
            error = errorState
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so coroutine cancellation propagates
        // instead of showing up as a failed redo.
        throw e
    } catch (e: Exception) {
        // Failures are logged and errorState is set, so the user sees an error message for a
        // failed redo.
        Log.e("MoneyLog", "No se pudo rehacer la lista", LogSafe.of(e))
        // This function never clears errorState on success. An earlier message stays unless the
        // loader changes it.
        errorState.value = "No se pudo rehacer la lista"
    }
}
