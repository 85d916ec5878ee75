package com.zenlara.app.ui.savings

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.InformalDebtPayment
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.savings.DebtTotals
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogCardColors
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.MoneyLogSectionHeader
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.components.rememberConfirmarBorrado
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberDatePickerState
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.planning.MonthlyObligations
import com.zenlara.app.ui.components.SelectorDeFecha
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
fun DebtsScreen(userId: String) {
    // Contexto de Android para la base de datos local y las operaciones sobre deudas.
    val context = LocalContext.current
    // Repositorios de deudas informales, gastos (al marcar pagada) y calendarios de pago.
    val debtRepository = remember { InformalDebtRepository() }
    // The database is looked up once per composition lifetime, not on every recomposition.
    val expenseRepository = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val paymentScheduleRepository = remember { PaymentScheduleRepository() }
    // Corrutinas para las operaciones disparadas por cada botón.
    val scope = rememberCoroutineScope()
    // Diálogo de confirmación antes de borrar.
    val askDeletion = rememberConfirmarBorrado()
    // Acceso a los textos traducidos según el idioma elegido.
    val s = LocalStrings.current

    // Cada remember { mutableStateOf(...) } es un dato que recuerda este componente mientras
    // está visible; cuando cambia, la pantalla se vuelve a pintar sola.
    // La lista de deudas.
    val debtsState = remember { mutableStateOf(emptyList<InformalDebt>()) }
    // The State objects are kept next to their delegates because the debtsScreen* helpers take the
    // State itself and write to it from their coroutines.
    var debts by debtsState
    // Mapa id-de-deuda → cuánto se ha pagado hasta ahora.
    val paidByDebtIdState = remember { mutableStateOf(emptyMap<String, Double>()) }
    var paidByDebtId by paidByDebtIdState
    // Mapa id-de-deuda → lista de abonos (historial) de esa deuda.
    val paymentsByDebtIdState = remember { mutableStateOf(emptyMap<String, List<InformalDebtPayment>>()) }
    var paymentsByDebtId by paymentsByDebtIdState
    // Id de la deuda desplegada en la lista (null = ninguna).
    var expandedDebtId by remember { mutableStateOf<String?>(null) }
    // Id de la deuda que se está editando (null = ninguna); la sección de edición usa las variables edit*.
    val editingIdState = remember { mutableStateOf<String?>(null) }
    var editingId by editingIdState
    // Id de la deuda cuyo abono se está registrando (null = ninguna).
    val payingIdState = remember { mutableStateOf<String?>(null) }
    var payingId by payingIdState
    // Texto del campo de monto del nuevo abono (solo dígitos).
    val paymentAmountDigitsState = remember { mutableStateOf("") }
    var paymentAmountDigits by paymentAmountDigitsState
    // Ids de deudas que se están marcando como pagadas ahora mismo.
    val markingPaidIdsState = remember { mutableStateOf(emptySet<String>()) }
    // Read-only here. Only the mark-paid helper changes this set, through markingPaidIdsState.
    val markingPaidIds by markingPaidIdsState
    // Campos temporales del formulario de edición, copiados de la deuda a editar.
    val editPersonNameState = remember { mutableStateOf("") }
    var editPersonName by editPersonNameState
    val editDescriptionState = remember { mutableStateOf("") }
    var editDescription by editDescriptionState
    val editAmountDigitsState = remember { mutableStateOf("") }
    var editAmountDigits by editAmountDigitsState
    // This default is replaced by the debt's own direction whenever onEdit opens the form.
    val editDirectionState = remember { mutableStateOf("owed_by_me") }
    var editDirection by editDirectionState
    // Fecha límite del formulario de edición (YYYY-MM-DD).
    val editDueDateState = remember { mutableStateOf("") }
    var editDueDate by editDueDateState
    // Prioridad del formulario de edición.
    val editPriorityState = remember { mutableStateOf("media") }
    var editPriority by editPriorityState
    // Si está abierto el selector de fecha del formulario de edición.
    var showEditDueDatePicker by remember { mutableStateOf(false) }
    // Campos temporales del formulario de nueva deuda informal.
    var draftPersonName by remember { mutableStateOf("") }
    var draftDescription by remember { mutableStateOf("") }
    var draftAmountDigits by remember { mutableStateOf("") }
    var draftDirection by remember { mutableStateOf("owed_by_me") }
    // Fecha límite elegida en el formulario de nueva deuda (YYYY-MM-DD).
    var draftDueDate by remember { mutableStateOf("") }
    // Prioridad elegida en el formulario de nueva deuda.
    var draftPriority by remember { mutableStateOf("media") }
    // Si está abierto el selector de fecha del formulario de nueva deuda.
    var showDraftDueDatePicker by remember { mutableStateOf(false) }
    // Si está desplegado el formulario de nueva deuda, el mensaje de último error mostrado en un
    // toast, y la pantalla de crear préstamo / pantalla de detalle del préstamo abierta (null =
    // ninguna).
    var showAddDebt by remember { mutableStateOf(false) }
    // Setting this to a non-null message makes ToastOnError show it.
    val debtErrorState = remember { mutableStateOf<String?>(null) }
    var debtError by debtErrorState
    var showCreateLoan by remember { mutableStateOf(false) }
    var selectedLoanId by remember { mutableStateOf<String?>(null) }
    // Lanza el toast automático cuando debtError cambia a un mensaje no nulo.
    ToastOnError(debtError)
    // El botón "atrás" del teléfono cierra de una vez todo lo abierto: fila desplegada, edición,
    // abono, formulario de nueva deuda, formulario de préstamo y detalle del préstamo. Si no hay
    // nada abierto, no se intercepta.
    BackHandler(
        enabled = expandedDebtId != null || editingId != null || payingId != null || showAddDebt
            || showCreateLoan || selectedLoanId != null,
    ) {
        // All overlays are cleared together, so one back press returns to the plain list. The
        // handler is enabled only while at least one of them is open.
        editingId = null
        payingId = null
        expandedDebtId = null
        showAddDebt = false
        showCreateLoan = false
        selectedLoanId = null
    }
    // Cada préstamo tiene su propia vista a pantalla completa (formulario de crear / detalle),
    // sin los datos de deudas de abajo.
    if (showCreateLoan) {
        // A null loanId makes the form create a new loan.
        LoanFormScreen(
            userId = userId,
            loan = null,
            onSaved = { showCreateLoan = false },
        )
        // Returning here keeps the effect below out of composition while a loan screen is open.
        // When the screen closes, the effect enters composition again, so the debt list reloads.
        return
    }
    selectedLoanId?.let { openLoanId ->
        LoanDetailScreen(
            userId = userId,
            loanId = openLoanId,
            onBack = { selectedLoanId = null },
        )
        // Same early return as above. Every remembered state is declared above these returns, so
        // drafts, expansion and edit fields survive while a loan is open.
        return
    }
    // Carga inicial de la lista de deudas y de lo pagado en cada una.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the effect enters composition, not on every
        // recomposition.
        try {
            refreshDebts(
                repo = debtRepository,
                userId = userId,
                debts = debtsState,
                paidSoFar = paidByDebtIdState,
            )
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar las deudas", LogSafe.of(e))
            debtError = "No se pudieron cargar las deudas."
        }
    }
    // Ordena las deudas: pendientes primero, luego las que tienen fecha límite, y al final por
    // fecha límite.
    val sortedDebts = debts.sortedWith(
        compareByDescending<InformalDebt> { it.status == "pending" }
            .thenBy { it.dueDate == null }
            .thenBy { it.dueDate ?: "" },
    )
    // Recomputed on every recomposition from the unsorted list and the current paid map.
    val debtTotals = DebtTotals.of(debts = debts, paidByDebtId = paidByDebtId)

    // The whole screen scrolls as one column, so the loans section, the summary and the debt rows
    // move together.
    Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        // Préstamos junto con las deudas. Tocar uno abre su propia vista a pantalla completa;
        // el "+" abre el formulario.
        LoansSection(
            userId = userId,
            onOpenLoan = { loan ->
                val loanId = loan.id
                if (loanId != null) {
                    // Loans without an id cannot be opened.
                    selectedLoanId = loanId
                }
            },
            onCreate = { showCreateLoan = true },
        )
        MoneyLogSectionHeader(s.debtsBetweenPeopleTitle)
        // Resumen con los totales de las deudas.
        DebtSummaryCard(totals = debtTotals, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        // The summary card above is still drawn when the list is empty.
        if (sortedDebts.isEmpty()) {
            Text(
                text = "Todavía no tienes deudas anotadas.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
        // Una fila por cada deuda de la lista ordenada.
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            sortedDebts.forEachIndexed { index, debt ->
                val paidAmount = paidByDebtId[debt.id] ?: 0.0
                // The colour comes from the position in the sorted list, so a debt's stripe can
                // change when its status or due date reorders the list.
                val stripeColor = MoneyLogCardColors.stripeColorForIndex(index)
                val isExpanded = expandedDebtId == debt.id
                val isEditing = editingId == debt.id
                val isMarking = markingPaidIds.contains(debt.id)
                val isPaying = payingId == debt.id
                val debtPayments = paymentsByDebtId[debt.id] ?: emptyList()
                // Only one debt can be in the paying state, since payingId holds a single id. That
                // is why all rows share one digits string.
                DebtRow(
                    debt = debt,
                    paidSoFar = paidAmount,
                    accentColor = stripeColor,
                    isExpanded = isExpanded,
                    isEditing = isEditing,
                    isMarkingPaid = isMarking,
                    isPaying = isPaying,
                    payments = debtPayments,
                    paymentAmountDigits = paymentAmountDigits,
                    onPaymentAmountChange = { paymentAmountDigits = it },
                    onToggleExpand = {
                        // Tocar la fila desplegada la colapsa; otra fila se despliega y carga sus abonos.
                        val debtId = debt.id
                        if (expandedDebtId == debtId) {
                            // Collapsing the row also closes its edit and payment forms, so no
                            // form stays open on a hidden row.
                            expandedDebtId = null
                            editingId = null
                            payingId = null
                        } else {
                            // Expanding another row closes any edit or payment form that was open
                            // on the previous one.
                            expandedDebtId = debtId
                            editingId = null
                            payingId = null
                            // A debt without an id can still expand, but it has no payments to
                            // load.
                            if (debtId != null) {
                                scope.launch {
                                    // A new map is assigned instead of changing the old one, so
                                    // the state change triggers recomposition.
                                    loadPayments(debtRepository, paymentsByDebtIdState, debtId)
                                }
                            }
                        }
                    },
                    onStartEdit = {
                        // Abre el formulario de edición cargando los datos actuales de la deuda en sus campos.
                        editingId = debt.id
                        payingId = null
                        editPersonName = debt.personName
                        editDescription = debt.description ?: ""
                        editAmountDigits = MoneyLogAmountFormat.digitsFor(debt.amount)
                        editDirection = debt.direction
                        editDueDate = debt.dueDate ?: ""
                        editPriority = debt.priority
                    },
                    onCancelEdit = { editingId = null },
                    editPersonName = editPersonName,
                    onEditPersonNameChange = { editPersonName = it },
                    editDescription = editDescription,
                    onEditDescriptionChange = { editDescription = it },
                    editAmountDigits = editAmountDigits,
                    onEditAmountChange = { editAmountDigits = it },
                    editDirection = editDirection,
                    onEditDirectionChange = { editDirection = it },
                    editDueDate = editDueDate,
                    onPickEditDueDate = { showEditDueDatePicker = true },
                    onClearEditDueDate = { editDueDate = "" },
                    editPriority = editPriority,
                    onEditPriorityChange = { editPriority = it },
                    onSaveEdit = { saveEdit(scope, editAmountDigitsState, editPersonNameState, debtErrorState, debtRepository, context, editDescriptionState, editDirectionState, editDueDateState, editPriorityState, editingIdState, userId, debtsState, paidByDebtIdState, debt) },
                    onMarkPaid = { markDebtPaid(scope, markingPaidIdsState, debtRepository, expenseRepository, userId, context, debtsState, paidByDebtIdState, debtErrorState, debt) },
                    onDelete = {
                        // Pide confirmación antes de borrar la deuda.
                        askDeletion("la deuda con " + debt.personName) {
                            // A debt without an id cannot be deleted. The confirmation then does
                            // nothing.
                            val debtId = debt.id
                            if (debtId != null) {
                                scope.launch {
                                    try {
                                        debtRepository.delete(debtId)
                                        // The collapse and edit reset run only after deleteDebt
                                        // returns without throwing. On failure the row stays as it
                                        // was.
                                        expandedDebtId = null
                                        editingId = null
                                        // The list and paid totals are reloaded from the
                                        // repository rather than dropping the row locally.
                                        refreshDebts(debtRepository, userId, debtsState, paidByDebtIdState)
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        Log.e("MoneyLog", "No se pudo borrar la deuda", LogSafe.of(e))
                                        debtError = "No se pudo borrar la deuda."
                                    }
                                }
                            }
                        }
                    },
                    onStartPayment = {
                        payingId = debt.id
                        paymentAmountDigits = ""
                    },
                    onConfirmPayment = { addPayment(scope, paymentAmountDigitsState, debtErrorState, debtRepository, context, payingIdState, userId, debtsState, paidByDebtIdState, paymentsByDebtIdState, debt) },
                    onCancelPayment = { payingId = null },
                    onDeletePayment = { paymentId ->
                        val debtId = debt.id
                        if (debtId != null) {
                            // Gets the id already checked above, because the payment helper needs
                            // a non-null debt id.
                            deletePayment(scope, debtRepository, context, userId, debtsState, paidByDebtIdState, paymentsByDebtIdState, debtErrorState, debtId, paymentId)
                        }
                    },
                )
            }
        }
        // Selector de fecha límite del formulario de edición.
        if (showEditDueDatePicker) {
            DebtDatePicker(
                initialDate = editDueDate,
                onPicked = {
                    editDueDate = it
                    showEditDueDatePicker = false
                },
                onDismiss = { showEditDueDatePicker = false },
            )
        }
        // Botón para abrir/cerrar el formulario de nueva deuda informal.
        val addDebtLabel = if (showAddDebt) s.cancelButton else "+ Anotar una deuda"
        // Hiding the form does not clear the draft fields, so reopening it shows what was typed
        // before.
        MoneyLogSecondaryButton(
            text = addDebtLabel,
            onClick = { showAddDebt = !showAddDebt },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        )
        // Formulario de nueva deuda (solo visible mientras está desplegado).
        if (showAddDebt) {
            Column(modifier = Modifier.padding(start = 24.dp, end = 24.dp)) {
                OutlinedTextField(
                    value = draftPersonName,
                    onValueChange = { draftPersonName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(s.savingsPersonLabel) },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
                OutlinedTextField(value = draftDescription, onValueChange = { draftDescription = it }, modifier = Modifier.fillMaxWidth(), label = { Text(s.savingsDescriptionOptionalLabel) })
                // Campo de monto.
                MoneyLogAmountField(value = draftAmountDigits, onValueChange = { draftAmountDigits = it }, modifier = Modifier.fillMaxWidth(), label = s.amountLabel)
                // Selector de dirección: lo debo yo / me lo deben.
                val debtDirectionOptions = listOf("owed_by_me" to s.savingsOwedByMeHeader, "owed_to_me" to s.savingsOwedToMeHeader)
                MoneyLogSegmentedControl(options = debtDirectionOptions, selected = draftDirection, onSelect = { draftDirection = it }, modifier = Modifier.padding(top = 8.dp, bottom = 0.dp))
                // Selector de fecha límite: botón "Fecha límite (opcional)" → abre el selector de fecha.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank date shows the "optional" label. Otherwise the chosen YYYY-MM-DD
                    // date follows the deadline prefix.
                    val dueDateTitle = if (draftDueDate.isBlank()) "Fecha límite (opcional)" else "${s.savingsDeadlinePrefix}: $draftDueDate"
                    MoneyLogPrimaryButton(text = dueDateTitle, onClick = { showDraftDueDatePicker = true }, modifier = Modifier.weight(1f))
                    // "×" para limpiar la fecha elegida (solo si hay una).
                    if (draftDueDate.isNotBlank()) {
                        TextButton(onClick = { draftDueDate = "" }) { Text("×") }
                    }
                }
                // La prioridad solo se elige cuando la deuda no tiene fecha límite.
                if (draftDueDate.isBlank()) {
                    // Hidden once a due date is set, but draftPriority keeps its last value and is
                    // still sent to addDebt. An amount that cannot be parsed is passed as 0.0.
                    DebtPrioritySelector(
                        priority = draftPriority,
                        onSelect = { draftPriority = it },
                        remaining = MoneyLogAmountFormat.toDoubleOrNull(draftAmountDigits) ?: 0.0,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // Chosen dates are stored as returned by the picker. Closing it without choosing
                // keeps the previous date.
                if (showDraftDueDatePicker) {
                    DebtDatePicker(
                        initialDate = draftDueDate,
                        onPicked = { draftDueDate = it; showDraftDueDatePicker = false },
                        onDismiss = { showDraftDueDatePicker = false },
                    )
                }
                // Botón para guardar la nueva deuda.
                MoneyLogPrimaryButton(s.savingsAddDebtButton, {
                    // Unparsable, zero and negative amounts are all rejected here before anything
                    // is saved.
                    val amount = MoneyLogAmountFormat.toDoubleOrNull(draftAmountDigits)
                    if (amount == null || amount <= 0.0 || draftPersonName.isBlank()) {
                        // The name is checked first. With both the name and the amount empty, only
                        // the name message appears.
                        debtError = if (draftPersonName.isBlank()) "Escribe con quién es la deuda." else "Escribe el monto de la deuda."
                    } else {
                        scope.launch {
                            try {
                                // The name and description are trimmed. A blank description or due
                                // date is stored as null rather than as an empty string.
                                debtRepository.add(InformalDebt(
                                    userId = userId,
                                    personName = draftPersonName.trim(),
                                    description = draftDescription.trim().ifBlank { null },
                                    amount = amount,
                                    direction = draftDirection,
                                    dueDate = draftDueDate.ifBlank { null },
                                    priority = draftPriority,
                                ))
                                // The draft is cleared only after addDebt succeeds. On failure it
                                // stays filled so the user can retry. Direction and priority are
                                // not reset and carry over to the next debt.
                                draftPersonName = ""
                                draftDescription = ""
                                draftAmountDigits = ""
                                draftDueDate = ""
                                showAddDebt = false
                                // Reloads from the repository so the new debt shows up in its
                                // sorted position with its paid total.
                                refreshDebts(debtRepository, userId, debtsState, paidByDebtIdState)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Log.e("MoneyLog", "No se pudo guardar la deuda", LogSafe.of(e))
                                debtError = "No se pudo guardar la deuda."
                            }
                        }
                    }
                }, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

// Lectura y escritura de los estados de la pantalla de deudas.
private fun readDebts(state: MutableState<List<InformalDebt>>): List<InformalDebt> = state.value

private fun readPaid(state: MutableState<Map<String, Double>>) = state.value

private fun readPayments(state: MutableState<Map<String, List<InformalDebtPayment>>>) = state.value

private fun readText1(state: MutableState<String>) = state.value

private fun readText2(state: MutableState<String>) = state.value

private fun readText3(state: MutableState<String>) = state.value

private fun readText4(state: MutableState<String>) = state.value

private fun readSelection(state: MutableState<Set<String>>) = state.value

private fun readText5(state: MutableState<String>) = state.value

private fun readText6(state: MutableState<String>) = state.value

private fun readText7(state: MutableState<String>) = state.value

private fun readText8(state: MutableState<String>) = state.value

private fun readText9(state: MutableState<String>) = state.value

private fun readText10(state: MutableState<String>) = state.value

private fun readFlag1(state: MutableState<Boolean>) = state.value

private fun setFlag1(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

internal fun readText11(state: MutableState<String>) = state.value

internal fun readText12(state: MutableState<String>) = state.value

private fun readText13(state: MutableState<String>) = state.value

internal fun readText14(state: MutableState<String>) = state.value

internal fun readText15(state: MutableState<String>) = state.value

internal fun readText16(state: MutableState<String>) = state.value

private fun readFlag2(state: MutableState<Boolean>) = state.value

private fun setFlag2(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readFlag3(state: MutableState<Boolean>) = state.value

internal fun setFlag3(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readText17(state: MutableState<String>) = state.value

private fun readFlag4(state: MutableState<Boolean>) = state.value

private fun setFlag4(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readText18(state: MutableState<String>) = state.value

internal suspend fun refreshDebts(
    repo: InformalDebtRepository,
    userId: String,
    debts: MutableState<List<InformalDebt>>,
    paidSoFar: MutableState<Map<String, Double>>,
) {
    // Debts are stored first because the next step reads them back from the state. A failure in
    // getAll is not caught here and reaches the caller.
    setDebts(debts, repo.getAll(userId))
    // Lo ya abonado por cada deuda con id. try/catch: si la consulta falla, se registra y se
    // conserva lo que ya había en lugar de tumbar la pantalla.
    setTotals(paidSoFar, try {
        // There is one query per debt that has an id, and a debt with a null id gets no entry. If
        // any single query throws, the previous map is kept rather than a partial one.
        readDebts(debts).mapNotNull { it.id }.associateWith { repo.paidSoFar(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo cargar lo abonado", LogSafe.of(e))
        readPaid(paidSoFar)
    })
}

internal suspend fun loadPayments(
    repo: InformalDebtRepository,
    payments: MutableState<Map<String, List<InformalDebtPayment>>>,
    debtId: String,
) {
    // try/catch: si la carga de abonos falla, se registra y se conserva lo que ya había.
    setPayments(payments, try {
        // The map is read after the suspending call returns, so the result replaces only this
        // debt's entry in the current map, and other entries keep their values. Loading the same
        // debt again overwrites its list.
        (debtId to repo.payments(debtId)).let { readPayments(payments) + it }
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudieron cargar los abonos", LogSafe.of(e))
        readPayments(payments)
    })
}

/** Urgency chips for a dateless debt, with a note on how many months the repayment is spread over. */
@Composable internal fun DebtPrioritySelector(
    priority: String,
    onSelect: (String) -> Unit,
    remaining: Double,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Text("Sin fecha, ¿qué tanto te apura?",
            style = MaterialTheme.typography.bodySmall, color = moneyLogPrimaryDeep)
        MoneyLogSegmentedControl(
            options = listOf("alta" to "Alta", "media" to "Media", "baja" to "Baja"),
            selected = priority, onSelect = onSelect,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Tell the user how long their pick spreads the repayment and, when something is left,
        // roughly what that means per month (remaining / months for that horizon).
        val months = MonthlyObligations.horizonMonths(priority)
        // Only a positive balance gets a monthly figure, for example 1200 over 6 months shows
        // about 200.
        val note = if (remaining > 0) {
            "Se reparte en $months meses: cuenta ~${MoneyFormat.signed(remaining / months)} por mes dentro de tus compromisos."
        } else "Se reparte en $months meses dentro de tus compromisos."
        Text(note, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
    }
}

/** M3 date picker (UTC midnight) for declaring a debt's due date. */
@Composable internal fun DebtDatePicker(
    initialDate: String, onPicked: (String) -> Unit, onDismiss: () -> Unit,
) {
    val strings = localStrings.current
    val initialMillis = try {
        // The picker counts days from UTC midnight, so the date is converted in UTC both ways. A
        // local zone could shift it by one day.
        LocalDate.parse(initialDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    } catch (e: Exception) {
        // An empty or unparsable date opens the picker with nothing selected.
        null
    }
    // The initial date is remembered, so a later change to initialDate doesn't reset an open
    // picker.
    val state = rememberDatePickerState(initialSelectedDateMillis = initialMillis)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let {
                    // LocalDate.toString gives ISO yyyy-MM-dd, the same form LocalDate.parse reads
                    // back.
                    onPicked(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                }
                onDismiss()
            }) { Text(strings.ok) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancel) } },
    ) { SelectorDeFecha(state) }
}
