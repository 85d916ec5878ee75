/*
 * Loads and shows the user's accounts in the finance settings, and lets the user create, edit,
 * mark as primary, delete, share and transfer between them. The suspend refresh function reads
 * accounts, expenses, the payment schedule, groups, recurring expenses, loans and payday history,
 * then writes each result into a Compose state holder it receives. AccountsSettingsScreen owns
 * those holders and runs refresh once per userId and again after a transfer. It passes the same
 * holders to every save, edit, primary, delete and card-plan action it launches on its coroutine
 * scope. payoffPlanText turns a credit card's balance, target date, schedule, monthly commitments
 * and average income into a one-line payoff message.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenlara.app.accounts.AccountBalanceCalculator
import com.zenlara.app.accounts.CountableExpenses
import com.zenlara.app.accounts.SaldoAlCorte
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.loans.CompromisoDePrestamos
import com.zenlara.app.recurring.FrecuenciaDeRecurrente
import com.zenlara.app.recurring.PaydaySlotShares
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.planning.SurplusCalculator
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogDayPicker
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import kotlinx.coroutines.launch
import com.zenlara.app.format.DateText
import com.zenlara.app.i18n.Strings
import com.zenlara.app.payday.PaydayCalculator
import com.zenlara.app.planning.SmartPayoffCalculator
import com.zenlara.app.recurring.RecurringProvisioningCalculator

// Reloads the accounts screen state: accounts, expense counts, balances,
// statements, payment schedule, joint groups, commitments, shares and average income.
internal suspend fun refresh(
    accountRepository: AccountRepository,
    expenseRepository: ExpenseRepository,
    userId: String,
    accountsState: MutableState<List<Account>>,
    expenseCountsState: MutableState<Map<String, Pair<Int, Int>>>,
    balancesState: MutableState<Map<String, Double>>,
    statementsState: MutableState<Map<String, SaldoAlCorte.Estado>>,
    scheduleState: MutableState<PaymentSchedule?>,
    jointGroupsState: MutableState<List<JointGroup>>,
    monthlyCommitmentsState: MutableState<Double>,
    sharesState: MutableState<PaydaySlotShares.Shares?>,
    averageIncomeState: MutableState<Double>,
) {
    // The first loads have no try/catch, so a repository failure here ends refresh and reaches the
    // caller, which shows the error. If the expense query fails, accountsState has already been
    // replaced while every later holder keeps its old value.
    val accountList = accountRepository.getAllVisible()
    accountsState.value = accountList
    // One expense query feeds the per-account counts, the balances and the card statements, so all
    // three are computed from the same set of rows.
    val allExpenses = expenseRepository.getAllVisibleForBalance()
    // Conteo por cuenta + partición propia/compartida, todo en memoria sobre `allExpenses`.
    // Expenses with no account are dropped before grouping, so the non-null assertion in groupBy
    // never fails.
    val byAccount = allExpenses
        .filter { it.accountId != null }
        .groupBy { it.accountId!! }
    // Each account maps to a pair of counts: expenses written by this user first, and expenses by
    // anyone else second. For example, three own rows and two from a group member give (3, 2).
    // Accounts with no expenses get no key, and the screen falls back to (0 to 0).
    expenseCountsState.value =
        byAccount.mapValues { (_, list) ->
            list.count { it.userId == userId } to list.count { it.userId != userId }
        }
    // This reads accountsState.value, which was set just above, so the balance map always covers
    // the freshly loaded list. A null account id becomes the key "", which is the same fallback
    // the screen uses when it looks a balance up. Income rows add and every other type subtracts:
    // an income of 200 and an expense of 50 become the movements [200.0, -50.0].
    balancesState.value =
        accountsState.value.associate { account ->
            // Saldo = movimientos YA OCURRIDOS con esta cuenta. Los pendientes/futuros
            // no cuentan como efectivo disponible (ver CountableExpenses).
            val movements = allExpenses
                .filter { it.accountId == account.id && CountableExpenses.yaOcurrio(it) }
                .map { if (it.type == "income") it.amount else -it.amount }
            (account.id ?: "") to AccountBalanceCalculator.currentBalance(account.initialBalance, movements)
        }
    // Corte y fecha límite de cada tarjeta de crédito, calculados en código.
    statementsState.value = accountsState.value.filter { it.accountType == "credit" }.mapNotNull { account ->
        val id = account.id ?: return@mapNotNull null
        // Unlike the balance, this takes every movement of the card whether or not it has occurred
        // yet. Each movement is dated by parsing occurredAt and converting it to a local date in
        // the device's time zone. Cards without an id are skipped.
        val movimientos = allExpenses
            .filter { it.accountId == id }
            .map { e ->
                val fecha = Timestamps.parse(e.occurredAt)
                    .atZone(ZoneId.systemDefault()).toLocalDate()
                // Uses the same sign rule as the balances: income is positive and every other type
                // is negative.
                fecha to (if (e.type == "income") e.amount else -e.amount)
            }
        // When SaldoAlCorte.de returns null, the card gets no entry, and the screen then omits its
        // "Falta pagar" line. Today's date is read on each refresh, so the statement state only
        // moves forward when refresh runs again.
        SaldoAlCorte.de(
            saldoInicial = account.initialBalance,
            movimientos = movimientos,
            diaDeCorte = account.statementDay,
            diaDePago = account.paymentDueDay,
            hoy = LocalDate.now(),
        )?.let { id to it }
    }.toMap()
    // Cada carga de aquí en adelante es independiente y no crítica: aislarla evita que
    // un fallo tumbe las tareas más abajo.
    scheduleState.value =
        try {
            // A new repository is built on every refresh. With a null schedule, the income window
            // below falls back to 6 months and payoffPlanText returns null for every card.
            PaymentScheduleRepository().get(userId)
        } catch (e: Exception) {
            // Sin calendario de pagos.
            null
        }
    jointGroupsState.value =
        try {
            // Only this holder is reset on failure. The "share with group" checkbox is shown only
            // when this list is non-empty, so a failed load hides that option.
            JointGroupRepository().getMyGroups()
        } catch (e: Exception) {
            // Un fallo independiente no tumba al resto de la página, sólo deja vacía
            // la lista de grupos.
            emptyList()
        }
    // Suma mensual de los gastos recurrentes activos (normalizados con
    // FrecuenciaDeRecurrente.mensual) más las cuotas de préstamos. Un error aquí no debe
    // botar toda la pantalla de Settings.
    monthlyCommitmentsState.value =
        try {
            // Inactive recurring expenses are dropped before summing. The same filtered list is
            // also handed to CompromisoDePrestamos.mensual together with the visible loans.
            val recurrentes = RecurringExpenseRepository().getAll(userId)
                .filter { it.active }
            val mensualRecurrentes = recurrentes.sumOf { FrecuenciaDeRecurrente.mensual(it) }
            val cuotasPrestamos = CompromisoDePrestamos.mensual(
                loans = LoanRepository().getAllVisible(),
                recurrentesActivos = recurrentes,
            )
            // The result is the monthly recurring total plus the loan instalments. For example,
            // 800.0 of recurring expenses and 300.0 of loan instalments give 1100.0.
            mensualRecurrentes + cuotasPrestamos
        } catch (e: Exception) {
            // A failure in either the recurring or the loan repository stores 0.0. The screen then
            // treats the whole average income as surplus when it builds the card plan.
            0.0
        }
    // Reparto por día de pago del usuario.
    sharesState.value = PaydaySlotShares.load(userId, expenseRepository)
    // Ingreso promedio de los pagos de nómina en la ventana configurada
    // (6 meses si no hay calendario o ventana).
    averageIncomeState.value =
        try {
            // This reads scheduleState, so it depends on the schedule load above having already
            // run in this refresh. For example, a window of 3 sets since to local midnight three
            // months before today.
            val months = scheduleState.value?.incomeAverageWindowMonths ?: 6
            val since = LocalDate.now()
                .minusMonths(months.toLong())
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
            val salarios = expenseRepository.getPaydayHistory(userId, since = since)
            // The average is a plain mean of the payday amounts: payouts of 1000, 1200 and 1400
            // give 3600 / 3 = 1200.0. An empty history returns 0.0 instead of dividing by zero.
            if (salarios.isEmpty()) 0.0 else salarios.sumOf { it.amount } / salarios.size
        } catch (c: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine stops here instead of storing
            // 0.0 as the income.
            throw c
        } catch (e: Exception) {
            0.0
        }
}

/**
 * The checkbox both reads and writes the shared holder. Only the box toggles the value, because
 * the label Text has no click handler.
 */
@Composable
private fun CheckRow(label: String, state: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.value, { state.value = it })
        Text(label)
    }
}

@Composable
private fun DigitsField(label: String, state: MutableState<String>) {
    // Every character other than a digit or '.' is dropped as the user types, so "1,5" becomes
    // "15". A dot survives the filter, so "2.5" stays as typed, and callers that parse with
    // toIntOrNull get null for it.
    OutlinedTextField(
        state.value,
        { v -> state.value = v.filter { it.isDigit() || it == '.' } },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun DayField(label: String, state: MutableState<String>) {
    // The chosen day is kept as text, and a cleared picker stores "". Text that is not a whole
    // number reaches the picker as no selection.
    MoneyLogDayPicker(label, state.value.toIntOrNull(), { state.value = it?.toString() ?: "" })
}

/**
 * Pestaña Cuentas de FINANZAS: saldo de cada cuenta, alta y edición (crédito, dígitos de tarjeta,
 * recordatorios), cuenta principal, borrado con sus movimientos, plan de pago de tarjetas,
 * compartir con un grupo y transferencias entre cuentas.
 */
@Composable
fun AccountsSettingsScreen(userId: String) {
    val context = LocalContext.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Both repositories are remembered so that recomposition does not rebuild them. The expense
    // repository is built on the database that DatabaseProvider.get returns for this context.
    val repository = remember { AccountRepository() }
    val expenseRepository = remember { ExpenseRepository(DatabaseProvider.get(context)) }

    // These holders start empty and are filled only by refresh. Because they are handed over by
    // reference, writing them from a coroutine recomposes the cards.
    val accounts = remember { mutableStateOf(emptyList<Account>()) }
    val movimientosPorCuenta = remember { mutableStateOf(emptyMap<String, Pair<Int, Int>>()) }
    val currentBalances = remember { mutableStateOf(emptyMap<String, Double>()) }
    val estadosAlCorte = remember { mutableStateOf(emptyMap<String, SaldoAlCorte.Estado>()) }
    val schedule = remember { mutableStateOf<PaymentSchedule?>(null) }
    val myGroups = remember { mutableStateOf(emptyList<JointGroup>()) }
    val totalRecurringMonthly = remember { mutableStateOf(0.0) }
    val shares = remember { mutableStateOf<PaydaySlotShares.Shares?>(null) }
    val avgPaydayIncome = remember { mutableStateOf(0.0) }
    // When non-null, this message is shown in the error colour at the top of the column.
    val error = remember { mutableStateOf<String?>(null) }

    // Formulario de alta.
    val showAddForm = remember { mutableStateOf(false) }
    // The add form keeps raw text and flags, and nothing is parsed until Save is pressed. Because
    // the holders live outside the if, hiding the form keeps what was typed.
    val name = remember { mutableStateOf("") }
    // The default value matches the first key in tipos.
    val accountType = remember { mutableStateOf("savings") }
    val initialBalanceDigits = remember { mutableStateOf("") }
    val creditLimitDigits = remember { mutableStateOf("") }
    val statementDay = remember { mutableStateOf("") }
    val paymentDueDay = remember { mutableStateOf("") }
    val monthlyFeeDigits = remember { mutableStateOf("") }
    val wantsPayoffPlan = remember { mutableStateOf(false) }
    val payoffTargetDate = remember { mutableStateOf("") }
    val payoffTargetAmountDigits = remember { mutableStateOf("") }
    val wantsPrimary = remember { mutableStateOf(false) }
    val wantsGroupShare = remember { mutableStateOf(false) }
    val wantsStatementReminder = remember { mutableStateOf(false) }
    val statementReminderDaysBefore = remember { mutableStateOf("") }
    val wantsPaymentDueReminder = remember { mutableStateOf(false) }
    val paymentDueReminderDaysBefore = remember { mutableStateOf("") }

    // Edición de una cuenta guardada.
    val editingId = remember { mutableStateOf<String?>(null) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val nuevoNombre = remember { mutableStateOf("") }
    val nuevoDigitos = remember { mutableStateOf("") }
    val nuevoTipo = remember { mutableStateOf("savings") }
    // Only tocar receives this map, together with the edit fields it fills.
    val saldosOriginales = remember { mutableStateOf(emptyMap<String, Double>()) }
    val nuevoSaldo = remember { mutableStateOf("") }
    val nuevoLimiteCredito = remember { mutableStateOf("") }
    val nuevoDiaCorte = remember { mutableStateOf("") }
    val nuevoDiaPago = remember { mutableStateOf("") }
    val nuevoFeeMensual = remember { mutableStateOf("") }
    val nuevoTasaInteres = remember { mutableStateOf("") }
    val nuevoFeeSobregiro = remember { mutableStateOf("") }
    val nuevoRecordatorioCorteActivo = remember { mutableStateOf(false) }
    val nuevoRecordatorioCorteAntes = remember { mutableStateOf("") }
    val nuevoRecordatorioPagoActivo = remember { mutableStateOf(false) }
    val nuevoRecordatorioPagoAntes = remember { mutableStateOf("") }
    // While this is non-null, the delete confirmation dialog is shown for that account.
    val cuentaABorrar = remember { mutableStateOf<Account?>(null) }
    val showTransfer = remember { mutableStateOf(false) }

    // The holders are passed in the parameter order that refresh expects. Several of them share a
    // type, such as the two Double holders, so swapping them would still compile.
    suspend fun reload() = refresh(
        repository, expenseRepository, userId, accounts, movimientosPorCuenta, currentBalances,
        estadosAlCorte, schedule, myGroups, totalRecurringMonthly, shares, avgPaydayIncome,
    )

    // Keyed on userId, this runs on first composition and again whenever userId changes, and the
    // previous run is cancelled at that point.
    LaunchedEffect(userId) {
        try {
            reload()
        } catch (e: java.util.concurrent.CancellationException) {
            // On the JVM, the coroutine cancellation type is this same class, so leaving the
            // screen cancels quietly instead of showing the error.
            throw e
        } catch (e: Exception) {
            // Any failure from the unguarded loads in refresh ends up here. Holders that were
            // already written keep their new values.
            error.value = "No se pudieron cargar las cuentas."
        }
    }

    // The keys are the stored accountType values, and the segmented controls write them. Only
    // "credit" changes behaviour in this screen, and "cash" is shown with the accountTypeOther
    // label.
    val tipos = listOf(
        "savings" to strings.accountTypeSavings,
        "credit" to strings.accountTypeCredit,
        "cash" to strings.accountTypeOther,
    )

    // Every account is composed at once inside a scrolling Column, not in a lazy list.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This button toggles the add form. The secondary button opens the transfer dialog.
            MoneyLogPrimaryButton(strings.accountAddButton, { showAddForm.value = !showAddForm.value })
            MoneyLogSecondaryButton("Transferir", { showTransfer.value = true })
        }

        if (showAddForm.value) {
            MoneyLogFormCard(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text(strings.nameLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                MoneyLogSegmentedControl(tipos, accountType.value, { accountType.value = it }, Modifier.padding(top = 8.dp))
                // For a credit card the same field asks how much is owed. On save that amount is
                // negated, so a debt is stored as a negative balance.
                MoneyLogAmountField(
                    initialBalanceDigits.value, { initialBalanceDigits.value = it },
                    label = if (accountType.value == "credit") strings.accountCardOwedLabel else strings.accountInitialBalanceLabel,
                    modifier = Modifier.fillMaxWidth()
                )
                // These fields are shown only for credit cards. If the type is switched away from
                // credit, their text is kept, but Save passes null in place of each credit value.
                if (accountType.value == "credit") {
                    MoneyLogAmountField(creditLimitDigits.value, { creditLimitDigits.value = it }, label = strings.accountCreditLimitLabel, modifier = Modifier.fillMaxWidth())
                    DayField(strings.accountStatementDayLabel, statementDay)
                    DayField(strings.accountPaymentDueDayLabel, paymentDueDay)
                    MoneyLogAmountField(monthlyFeeDigits.value, { monthlyFeeDigits.value = it }, label = strings.accountFixedChargesLabel, modifier = Modifier.fillMaxWidth())
                    CheckRow("Recordarme el corte", wantsStatementReminder)
                    if (wantsStatementReminder.value) DigitsField("Días antes", statementReminderDaysBefore)
                    CheckRow("Recordarme la fecha de pago", wantsPaymentDueReminder)
                    if (wantsPaymentDueReminder.value) DigitsField("Días antes", paymentDueReminderDaysBefore)
                    CheckRow(strings.accountPayoffPlanQuestion, wantsPayoffPlan)
                    if (wantsPayoffPlan.value) {
                        OutlinedTextField(payoffTargetDate.value, { payoffTargetDate.value = it }, label = { Text(strings.accountPayoffDeadlineLabel) }, placeholder = { Text("AAAA-MM-DD") }, singleLine = true)
                        MoneyLogAmountField(payoffTargetAmountDigits.value, { payoffTargetAmountDigits.value = it }, label = strings.accountPayoffTargetLabel)
                    }
                }
                CheckRow("Cuenta principal", wantsPrimary)
                // Only the first group is offered. The save call also reads firstOrNull, so the
                // label and the shared id always refer to the same group.
                if (myGroups.value.isNotEmpty()) CheckRow("Compartir con ${myGroups.value.first().name}", wantsGroupShare)
                MoneyLogPrimaryButton(
                    strings.saveButton,
                    {
                        // The type and the initial amount are read when the button is clicked. The
                        // remaining fields are read as the launched call's arguments.
                        val tipo = accountType.value
                        // Blank or unreadable input counts as 0.0. For example, a credit card with
                        // "500" typed is sent as -500.0.
                        val saldo = MoneyLogAmountFormat.toDoubleOrNull(initialBalanceDigits.value) ?: 0.0
                        val credit = tipo == "credit"
                        scope.launch {
                            // The reminder days are parsed and sent even when their checkboxes are
                            // off, and the flags travel alongside them. A blank payoff date
                            // becomes null, and a group id is sent only when sharing is checked.
                            // The form holders and all refresh holders are passed as well.
                            saveAccount(
                                repository,
                                statementReminderDaysBefore.value.toIntOrNull(),
                                paymentDueReminderDaysBefore.value.toIntOrNull(),
                                userId,
                                if (credit) -saldo else saldo,
                                if (credit) MoneyLogAmountFormat.toDoubleOrNull(creditLimitDigits.value) else null,
                                if (credit) statementDay.value.toIntOrNull() else null,
                                if (credit) paymentDueDay.value.toIntOrNull() else null,
                                if (credit && wantsPayoffPlan.value) payoffTargetDate.value.ifBlank { null } else null,
                                if (credit && wantsPayoffPlan.value) MoneyLogAmountFormat.toDoubleOrNull(payoffTargetAmountDigits.value) else null,
                                if (credit) MoneyLogAmountFormat.toDoubleOrNull(monthlyFeeDigits.value) else null,
                                if (wantsGroupShare.value) myGroups.value.firstOrNull()?.id else null,
                                wantsPrimary.value,
                                context, error, name, accountType, wantsStatementReminder, wantsPaymentDueReminder,
                                initialBalanceDigits, creditLimitDigits, statementDay, paymentDueDay, monthlyFeeDigits,
                                wantsPayoffPlan, payoffTargetDate, payoffTargetAmountDigits, wantsPrimary, wantsGroupShare,
                                statementReminderDaysBefore, paymentDueReminderDaysBefore, showAddForm, expenseRepository,
                                accounts, movimientosPorCuenta, currentBalances, estadosAlCorte, schedule, myGroups,
                                totalRecurringMonthly, shares, avgPaydayIncome,
                            )
                        }
                    },
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = name.value.isNotBlank(),
                )
            }
        }

        // Each account gets a summary card, then its edit form when it is selected, and then the
        // payoff widgets if it is a credit card.
        accounts.value.forEach { cuenta ->
            val id = cuenta.id ?: ""
            // Until refresh has produced a balance for this key, the card shows the stored initial
            // balance.
            val saldo = currentBalances.value[id] ?: cuenta.initialBalance
            MoneyLogCard(
                Modifier.padding(top = 8.dp).clickable {
                    // The tapped account and every edit-form holder are handed over, so tocar can
                    // fill the form and set the selection.
                    tocar(
                        editingId, selectedId, accounts, context, nuevoNombre, nuevoDigitos, nuevoTipo, nuevoSaldo,
                        saldosOriginales, nuevoLimiteCredito, nuevoDiaCorte, nuevoDiaPago, nuevoFeeMensual,
                        nuevoTasaInteres, nuevoFeeSobregiro, nuevoRecordatorioCorteActivo, nuevoRecordatorioCorteAntes,
                        nuevoRecordatorioPagoActivo, nuevoRecordatorioPagoAntes, cuenta,
                    )
                }
            ) {
                Column(Modifier.weight(1f).padding(12.dp)) {
                    Text(if (cuenta.isPrimary) "${cuenta.name} ★" else cuenta.name, style = MaterialTheme.typography.titleSmall)
                    // Own and shared movements are added together, so the count covers everyone's
                    // rows on the account.
                    val (propios, compartidos) = movimientosPorCuenta.value[id] ?: (0 to 0)
                    Text("${propios + compartidos} movimientos", style = MaterialTheme.typography.labelSmall)
                    // This line appears only for cards that refresh gave a statement state, which
                    // means credit accounts with an id.
                    estadosAlCorte.value[id]?.let { Text("Falta pagar: ${MoneyFormat.full(it.falta)}", style = MaterialTheme.typography.labelSmall) }
                }
                // Credit debt is kept negative, so an owing card shows a signed negative amount
                // here.
                Text(MoneyFormat.signed(saldo), Modifier.padding(12.dp))
            }
            if (selectedId.value == cuenta.id) {
                MoneyLogFormCard(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    OutlinedTextField(nuevoNombre.value, { nuevoNombre.value = it }, label = { Text(strings.nameLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    MoneyLogSegmentedControl(tipos, nuevoTipo.value, { nuevoTipo.value = it }, Modifier.padding(top = 8.dp))
                    // The edit form uses the initial-balance label for every type, but the save
                    // below negates the value for credit.
                    MoneyLogAmountField(nuevoSaldo.value, { nuevoSaldo.value = it }, label = strings.accountInitialBalanceLabel, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(nuevoDigitos.value, { nuevoDigitos.value = it }, label = { Text("Últimos 4 dígitos de tarjetas") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    if (nuevoTipo.value == "credit") {
                        MoneyLogAmountField(nuevoLimiteCredito.value, { nuevoLimiteCredito.value = it }, label = strings.accountCreditLimitLabel, modifier = Modifier.fillMaxWidth())
                        DayField(strings.accountStatementDayLabel, nuevoDiaCorte)
                        DayField(strings.accountPaymentDueDayLabel, nuevoDiaPago)
                        MoneyLogAmountField(nuevoFeeMensual.value, { nuevoFeeMensual.value = it }, label = strings.accountFixedChargesLabel, modifier = Modifier.fillMaxWidth())
                        DigitsField("Tasa de interés mensual (%)", nuevoTasaInteres)
                        MoneyLogAmountField(nuevoFeeSobregiro.value, { nuevoFeeSobregiro.value = it }, label = "Cargo por sobregiro", modifier = Modifier.fillMaxWidth())
                        CheckRow("Recordarme el corte", nuevoRecordatorioCorteActivo)
                        if (nuevoRecordatorioCorteActivo.value) DigitsField("Días antes", nuevoRecordatorioCorteAntes)
                        CheckRow("Recordarme la fecha de pago", nuevoRecordatorioPagoActivo)
                        if (nuevoRecordatorioPagoActivo.value) DigitsField("Días antes", nuevoRecordatorioPagoAntes)
                    }
                    MoneyLogPrimaryButton(
                        strings.saveButton,
                        {
                            // An unreadable amount becomes 0.0, and credit negates it: "300" on a
                            // credit card is saved as -300.0.
                            val valor = MoneyLogAmountFormat.toDoubleOrNull(nuevoSaldo.value) ?: 0.0
                            scope.launch {
                                saveAccountEdits(
                                    context, repository, expenseRepository, userId, cuenta, id,
                                    if (nuevoTipo.value == "credit") -valor else valor,
                                    nuevoDiaCorte.value.toIntOrNull(), nuevoDiaPago.value.toIntOrNull(),
                                    nuevoRecordatorioCorteAntes.value.toIntOrNull(), nuevoRecordatorioPagoAntes.value.toIntOrNull(),
                                    error, nuevoNombre, nuevoDigitos, nuevoTipo, nuevoLimiteCredito, nuevoFeeMensual,
                                    nuevoRecordatorioCorteActivo, nuevoRecordatorioPagoActivo, nuevoTasaInteres, nuevoFeeSobregiro,
                                    editingId, selectedId, accounts, movimientosPorCuenta, currentBalances, estadosAlCorte,
                                    schedule, myGroups, totalRecurringMonthly, shares, avgPaydayIncome,
                                )
                            }
                        },
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    // The current primary account does not get this button.
                    if (!cuenta.isPrimary) {
                        MoneyLogSecondaryButton(
                            "Marcar como principal",
                            {
                                scope.launch {
                                    markAccountAsPrimary(
                                        repository, id, userId, context, selectedId, editingId, expenseRepository,
                                        accounts, movimientosPorCuenta, currentBalances, estadosAlCorte, schedule,
                                        myGroups, totalRecurringMonthly, shares, avgPaydayIncome, error,
                                    )
                                }
                            },
                            Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                    }
                    // This only opens the confirmation. The deletion itself runs from the dialog's
                    // confirm button.
                    MoneyLogSecondaryButton(strings.deleteLabel, { cuentaABorrar.value = cuenta }, Modifier.fillMaxWidth().padding(top = 8.dp))
                }
            }
            // Credit cards get an optional payoff text and the plan card below their summary.
            if (cuenta.accountType == "credit") {
                // The text appears only when a target date is stored. Nothing is reserved, and a
                // missing monthly fee counts as 0.0.
                cuenta.payoffTargetDate?.let { fecha ->
                    payoffPlanText(saldo, fecha, 0.0, cuenta.monthlyFee ?: 0.0, schedule.value, totalRecurringMonthly, avgPaydayIncome, strings)
                        ?.let { Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp)) }
                }
                // Shares fall back to PaydaySlotShares.EVEN until loaded. The monthly surplus is
                // null without an income average: an average of 2000.0 with commitments of 1500.0
                // gives 500.0, while an average of 0.0 gives null.
                PlanDeTarjetaCard(
                    account = cuenta,
                    saldoHoy = saldo,
                    schedule = schedule.value,
                    shares = shares.value ?: PaydaySlotShares.EVEN,
                    excedenteMensual = if (avgPaydayIncome.value > 0) avgPaydayIncome.value - totalRecurringMonthly.value else null,
                    onUsarPlan = { cuota ->
                        scope.launch {
                            // The instalment that the card offers through onUsarPlan is saved for
                            // this account id.
                            savePlanMonthlyPayment(
                                repository, id, cuota, context, expenseRepository, userId, accounts, movimientosPorCuenta,
                                currentBalances, estadosAlCorte, schedule, myGroups, totalRecurringMonthly, shares,
                                avgPaydayIncome, error,
                            )
                        }
                    },
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }

    // The dialog stays up while cuentaABorrar holds an account. A null id finds no count entry, so
    // the message says 0 movements.
    cuentaABorrar.value?.let { cuenta ->
        val (propios, compartidos) = movimientosPorCuenta.value[cuenta.id] ?: (0 to 0)
        // Confirming runs AccountDeleteClickHandler, which gets the scope, the pending-delete
        // holder and all the refresh holders. Dismissing only clears the holder.
        AlertDialog(
            onDismissRequest = { cuentaABorrar.value = null },
            title = { Text("¿Eliminar ${cuenta.name}?") },
            text = { Text("Se borran también sus ${propios + compartidos} movimientos. Esto no se puede deshacer.") },
            confirmButton = {
                TextButton(
                    onClick = AccountDeleteClickHandler(
                        cuenta, scope, cuentaABorrar, expenseRepository, repository, context, selectedId, userId,
                        accounts, movimientosPorCuenta, currentBalances, estadosAlCorte, schedule, myGroups,
                        totalRecurringMonthly, shares, avgPaydayIncome, error,
                    )
                ) { Text(strings.deleteLabel) }
            },
            dismissButton = { TextButton(onClick = { cuentaABorrar.value = null }) { Text(strings.cancelButton) } },
        )
    }

    // After a transfer the callback reloads every holder, and a failure shows the same message as
    // the first load.
    if (showTransfer.value) {
        TransferDialog(userId, { showTransfer.value = false }, {
            scope.launch {
                try {
                    reload()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error.value = "No se pudieron cargar las cuentas."
                }
            }
        })
    }
}

/** Texto (o null) describiendo el plan de pago para la deuda actual. */
private fun payoffPlanText(
    balance: Double,
    dateText: String,
    reserved: Double,
    monthlyFee: Double,
    schedule: PaymentSchedule?,
    totalRecurringMonthly: MutableState<Double>,
    avgPaydayIncome: MutableState<Double>,
    strings: Strings
): String? {
    // A missing schedule or a date that LocalDate.parse rejects returns null. That parser expects
    // ISO yyyy-MM-dd, which matches the placeholder in the form.
    schedule ?: return null
    val date = try { LocalDate.parse(dateText) } catch (e: Exception) { null } ?: return null
    // A debt shows up as a negative balance. For example, -1200 with 200 reserved gives a debt of
    // 1000, while a positive balance of 50 gives -50, which is raised to 0 and returns null.
    val deuda = (-balance - reserved).coerceAtLeast(0.0)
    if (deuda <= 0.0) return null
    val hoy = LocalDate.now()
    // This first plan only checks whether any payday falls before the target date. An empty plan
    // returns the no-paydays message instead of a schedule.
    if (RecurringProvisioningCalculator.planWithMonthlyFee(schedule, date, deuda, monthlyFee, hoy).isEmpty()) {
        return strings.accountPayoffNoPaydaysMessage
    }
    // The surplus per payday is the average payday income less the recurring charges that fall on
    // it.
    val surplus = SurplusCalculator.compute(totalRecurringMonthly.value, avgPaydayIncome.value, schedule)
    // The period label from the schedule is appended after each per-payday amount in the messages
    // below.
    val periodo = PaydayCalculator.periodLabel(schedule)
    // The plan is built from the same date, debt and monthly fee as the check above, plus the
    // surplus.
    val plan = SmartPayoffCalculator.plan(schedule, date, deuda, surplus, monthlyFee = monthlyFee)
    // A realistic plan fills {date} in the prefix and adds the amount. Failing that, a suggested
    // later date is offered, and otherwise a no-margin message is returned.
    return when {
        plan.isRealistic -> strings.accountPayoffPlanPrefix
            .replace("{date}", DateText.of(dateText, strings.locale)) +
            "~${MoneyFormat.signed(plan.perPayday)} $periodo"
        // A missing suggested amount is shown as zero next to the suggested date.
        plan.suggestedDate != null ->
            "A ese ritmo (~${MoneyFormat.signed(plan.perPayday)} $periodo) se aprieta mucho el presupuesto. " +
                "Sugerencia: alarga al ${DateText.of(plan.suggestedDate, strings.locale)} " +
                "(~${MoneyFormat.signed(plan.suggestedPerPayday ?: 0.0)} $periodo)."
        else -> "No hay margen libre en tu presupuesto ahora mismo para armar un plan."
    }
}

/**
 * Each helper below does nothing but assign the given value to the given holder.
 */
internal fun setSelectedAccount(account: MutableState<Account?>, value: Account?) { account.value = value }
private fun setSlotRanges(target: MutableState<Map<String, Pair<Int, Int>>>, value: Map<String, Pair<Int, Int>>) { target.value = value }
private fun setSchedule(target: MutableState<PaymentSchedule?>, value: PaymentSchedule?) { target.value = value }
private fun setBalances(target: MutableState<Map<String, Double>>, value: Map<String, Double>) { target.value = value }
private fun setAccounts(target: MutableState<List<Account>>, value: List<Account>) { target.value = value }
private fun setSaldoEstados(target: MutableState<Map<String, SaldoAlCorte.Estado>>, value: Map<String, SaldoAlCorte.Estado>) { target.value = value }
private fun setJointGroups(target: MutableState<List<JointGroup>>, value: List<JointGroup>) { target.value = value }
/**
 * These follow the same one-line pattern for text holders. The internal ones can be called from
 * anywhere in the module, the private ones only from this file.
 */
internal fun setTextState73(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState79(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState88(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState55(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState64(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState70(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState43(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState103(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState109(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState112(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState76(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState97(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState46(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState52(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState40(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState37(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState34(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState91(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState127(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState28(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState25(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState85(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState82(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState31(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState58(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState49(target: MutableState<String>, value: String) { target.value = value }
/**
 * This helper takes a non-null Shares holder, so it cannot store the absent state that the
 * screen's nullable shares holder allows.
 */
private fun setPaydayShares(target: MutableState<PaydaySlotShares.Shares>, value: PaydaySlotShares.Shares) { target.value = value }
