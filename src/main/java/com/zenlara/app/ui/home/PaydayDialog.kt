/*
 * Shows the payday checklist for one day: each row is an amount set aside from the payment, and
 * the user can tick rows, change a row's amount, set this month's amount for variable recurring
 * charges due that day, and compare the typed payment with the total set aside. The composable
 * draws only from its remembered MutableState holders. Loading, redo and the save actions are
 * handed those same holders and refill them. A LaunchedEffect keyed on userId and day runs the
 * first load, then prefills the payment field from ingresoEsperado. Each button launches its work
 * on the composition's coroutine scope.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.ToastOnError
import androidx.compose.ui.platform.LocalContext
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.payday.AlcanceDeCuenta
import com.zenlara.app.recurring.RecurringProvisioningPlan
import java.time.YearMonth
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Lista del día de pago: reparte el pago entre cobros recurrentes, préstamos, deudas y ahorro.
 * La lista se guarda por día de pago; la primera vez se genera de lo pendiente.
 */
@Composable
fun PaydayDialog(
    userId: String,
    day: LocalDate,
    onDismiss: () -> Unit,
    onAddRecurring: () -> Unit,
    onAddExpense: (LocalDate) -> Unit,
    onChanged: () -> Unit,
) {
    val context = LocalContext.current
    // Both repositories are remembered so they are built once per composition and not on every
    // recomposition; the expense repository reads the local database that DatabaseProvider returns
    // for this context.
    val checklistRepository = remember { PaydayChecklistRepository() }
    val expenseRepository = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val scope = rememberCoroutineScope()
    // Month of the payday, recomputed on every recomposition and passed to the save actions so
    // month amounts are filed under the payday's month, not under today's.
    val mes = YearMonth.from(day)
    // Checklist rows shown in the dialog; their amounts, ticked or not, add up to the "Repartido"
    // total at the bottom.
    val items = remember { mutableStateOf<List<PaydayChecklistItem>>(emptyList()) }
    // Display names keyed by a row's itemRefId; a row without an entry shows its itemType instead.
    val itemNames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val cuentaDelPago = remember { mutableStateOf<String?>(null) }
    val recordedAmounts = remember { mutableStateOf<Map<String, Map<YearMonth, Double>>>(emptyMap()) }
    // Holds checklist row ids (compared with each row's id below), marking rows that close a
    // variable charge due today.
    val variableToday = remember { mutableStateOf<Set<String>>(emptySet()) }
    val cuentasParaElegir = remember { mutableStateOf<List<Account>>(emptyList()) }
    val cuentaIngresoSel = remember { mutableStateOf<String?>(null) }
    val paydayExpense = remember { mutableStateOf<Expense?>(null) }
    val cobranAntes = remember { mutableStateOf<Set<String>>(emptySet()) }
    val prioridadDeDeuda = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val slotSharesFromHistory = remember { mutableStateOf(false) }
    val recurringToday = remember { mutableStateOf<List<RecurringExpense>>(emptyList()) }
    val ingresoEsperado = remember { mutableStateOf(0.0) }
    val vacacionesDeHoy = remember { mutableStateOf<Expense?>(null) }
    val cubiertoPorVacaciones = remember { mutableStateOf<LocalDate?>(null) }
    val provisioning = remember { mutableStateOf<RecurringProvisioningPlan.Plan?>(null) }
    val tarjetaGuarda = remember { mutableStateOf(0.0) }
    val transferidoA = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    val fechaSiguientePago = remember { mutableStateOf<LocalDate?>(null) }
    val alcances = remember { mutableStateOf<Map<String, Pair<Double, List<AlcanceDeCuenta.Cobro>>>>(emptyMap()) }
    // Target of the month-amount editor: either paydayIncomeSavingsKey, meaning the payment
    // itself, or an id; null keeps the editor closed.
    val editingAmountFor = remember { mutableStateOf<String?>(null) }
    val editingAmountDigits = remember { mutableStateOf("") }
    // Per-row amount editor, kept separate from the month-amount editor above, so both can be open
    // at once.
    val editandoItem = remember { mutableStateOf<PaydayChecklistItem?>(null) }
    val digitos = remember { mutableStateOf("") }
    // Digits typed in the payment field; the load effect overwrites them only when a saved income
    // above zero exists.
    val pagoDigitos = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    ToastOnError(error.value)

    // Keyed on userId and day, so changing either cancels a running load and starts a new one for
    // the new day.
    LaunchedEffect(userId, day) {
        loadOrGenerateChecklistSafely(
            day, userId, expenseRepository, context, checklistRepository, recordedAmounts, variableToday, cuentaDelPago,
            cuentasParaElegir, cuentaIngresoSel, paydayExpense, itemNames, cobranAntes, prioridadDeDeuda,
            slotSharesFromHistory, recurringToday, ingresoEsperado, vacacionesDeHoy, cubiertoPorVacaciones, provisioning,
            tarjetaGuarda, transferidoA, fechaSiguientePago, alcances, items, error,
        )
        // La nómina ya guardada de este pago llena el monto del pago.
        if (ingresoEsperado.value > 0.0) pagoDigitos.value = MoneyLogAmountFormat.digitsFor(ingresoEsperado.value)
    }
    // Guardado del monto en edición: la nómina con su clave, o el monto real de un variable de hoy.
    val guardarMonto = { id: String ->
        SaveAmountAction(
            userId, id, mes, scope, context, expenseRepository, checklistRepository, onChanged, day, error,
            editingAmountDigits, editingAmountFor, recordedAmounts, variableToday, cuentaDelPago, cuentasParaElegir,
            cuentaIngresoSel, items, paydayExpense, itemNames, cobranAntes, prioridadDeDeuda, slotSharesFromHistory,
            recurringToday, ingresoEsperado, vacacionesDeHoy, cubiertoPorVacaciones, provisioning, tarjetaGuarda,
            transferidoA, fechaSiguientePago, alcances,
        )
    }

    // An empty or unreadable payment counts as 0.0. For example, a payment of 1000 with rows
    // totalling 750 shows "Queda" 250, and rows totalling 1200 show -200.
    val pago = MoneyLogAmountFormat.toDoubleOrNull(pagoDigitos.value) ?: 0.0
    val asignado = items.value.sumOf { it.amount }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Día de pago · $day") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                MoneyLogAmountField(value = pagoDigitos.value, onValueChange = { pagoDigitos.value = it }, label = "Monto del pago")
                // Points the shared save action at the income key and copies the typed payment
                // into its digits, then runs it, so the payment is stored as this payday's income.
                // The key is filtered out further down, so no month-amount field opens for it.
                TextButton(onClick = {
                    editingAmountFor.value = paydayIncomeSavingsKey
                    editingAmountDigits.value = pagoDigitos.value
                    guardarMonto(paydayIncomeSavingsKey)()
                }) { Text("Guardar ingreso") }
                items.value.forEach { item ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The tick is saved in a coroutine, and onChanged runs only after
                        // toggleChecklistItem returns. The checkbox shows item.checked, so it
                        // changes only once the items state is refilled.
                        Checkbox(checked = item.checked, onCheckedChange = { marcado ->
                            scope.launch {
                                toggleChecklistItem(item, marcado, userId, checklistRepository, cuentaDelPago, itemNames, items, error)
                                onChanged()
                            }
                        })
                        Text(itemNames.value[item.itemRefId] ?: item.itemType, Modifier.weight(1f))
                        // Tapping a row's amount opens the single per-row editor below the list,
                        // seeded with that amount's digits; tapping another row replaces the item
                        // being edited.
                        TextButton(onClick = {
                            editandoItem.value = item
                            digitos.value = MoneyLogAmountFormat.digitsFor(item.amount)
                        }) { Text(MoneyFormat.signed(item.amount)) }
                    }
                }
                editandoItem.value?.let { item ->
                    MoneyLogAmountField(value = digitos.value, onValueChange = DigitsChangeHandler(digitos), label = "Monto en este pago")
                    TextButton(onClick = PaydayDialogSaveAction(
                        scope, digitos, item, userId, checklistRepository, cuentaDelPago, itemNames, items, editandoItem, error,
                    )) { Text("Guardar") }
                }
                if (items.value.isEmpty()) Text("Nada pendiente para este pago.")
                // Variables que cobran hoy: sin monto del mes se cierra el real; con él, se cambia.
                recurringToday.value.filter { it.isVariable && it.id != null }.forEach { r ->
                    val cerrar = items.value.firstOrNull { it.itemRefId == r.id && it.id in variableToday.value }
                    // With such a row, the editor opens on the row's id and current amount.
                    // Without one, EditarMontoAction opens it for the charge's own id. The `!!`
                    // holds because the filter above drops charges with a null id.
                    TextButton(onClick = if (cerrar != null) {
                        { editingAmountFor.value = cerrar.id; editingAmountDigits.value = MoneyLogAmountFormat.digitsFor(cerrar.amount) }
                    } else EditarMontoAction(r.id!!, r, editingAmountFor, editingAmountDigits)) { Text("Monto del mes · ${r.name}") }
                }
                // The month-amount editor opens for any target except the payday income key, which
                // the "Guardar ingreso" button sets and saves directly.
                editingAmountFor.value?.takeIf { it != paydayIncomeSavingsKey }?.let { para ->
                    MoneyLogAmountField(value = editingAmountDigits.value, onValueChange = ActualizarDigitosAction(editingAmountDigits), label = "Monto del mes")
                    // If the target is a checklist row id, the save goes through the shared action
                    // using that row's itemRefId. Otherwise the target is a charge id and
                    // GuardarMontoAction stores the typed amount. Unreadable digits save nothing.
                    TextButton(onClick = {
                        val cerrado = items.value.firstOrNull { it.id == para }
                        if (cerrado != null) guardarMonto(cerrado.itemRefId)()
                        else MoneyLogAmountFormat.toDoubleOrNull(editingAmountDigits.value)?.let { monto ->
                            scope.launch(block = GuardarMontoAction(
                                userId, para, mes, monto, context, onChanged, editingAmountFor, day, expenseRepository,
                                checklistRepository, recordedAmounts, variableToday, cuentaDelPago, cuentasParaElegir,
                                cuentaIngresoSel, paydayExpense, itemNames, cobranAntes, prioridadDeDeuda, slotSharesFromHistory,
                                recurringToday, ingresoEsperado, vacacionesDeHoy, cubiertoPorVacaciones, provisioning,
                                tarjetaGuarda, transferidoA, fechaSiguientePago, alcances, items, error,
                            ))
                        }
                    }) { Text("Guardar monto") }
                }
                Text("Repartido ${MoneyFormat.signed(asignado)} · Queda ${MoneyFormat.signed(pago - asignado)}",
                    style = MaterialTheme.typography.titleSmall)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        dismissButton = {
            Row {
                // Rebuilds the checklist for this day through redoChecklist, which receives every
                // state holder so the whole dialog refills from the result.
                TextButton(onClick = {
                    scope.launch {
                        redoChecklist(
                            checklistRepository, userId, day, items, expenseRepository, context, recordedAmounts,
                            variableToday, cuentaDelPago, cuentasParaElegir, cuentaIngresoSel, paydayExpense, itemNames,
                            cobranAntes, prioridadDeDeuda, slotSharesFromHistory, recurringToday, ingresoEsperado,
                            vacacionesDeHoy, cubiertoPorVacaciones, provisioning, tarjetaGuarda, transferidoA,
                            fechaSiguientePago, alcances, error,
                        )
                    }
                }) { Text("Rehacer lista") }
                TextButton(onClick = onAddRecurring) { Text("+ Recurrente") }
                // The new expense form is opened for the payday itself, not for today.
                TextButton(onClick = { onAddExpense(day) }) { Text("+ Gasto") }
            }
        },
    )
}
