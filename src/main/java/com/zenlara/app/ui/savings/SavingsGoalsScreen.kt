/*
 * Shows and edits a user's savings goals, plus an optional savings target set as a percent of
 * income. SavingsGoalsScreen keeps every value in remembered state holders and hands those same
 * holders to refresh and to the add, save, delete and reorder helpers, which write results back
 * into them and so drive recomposition. refresh is the single loader: it reads accounts, goals
 * with their contributed totals, income, preferences and obligations, then derives the percent
 * plan and this month's saved amount. GoalFormFields is shared by the inline editor and the
 * new-goal form; it only reports edits through callbacks, and its owner decides what to store.
 */
package com.zenlara.app.ui.savings

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.SavingsGoalRepository
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.ItemCrearEnMenu
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.MoneyLogSectionHeader
import com.zenlara.app.ui.components.QuickAddAccountDialog
import com.zenlara.app.ui.components.rememberConfirmarBorrado
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.planning.MonthlyObligations
import com.zenlara.app.savings.PercentSavingsGoal
import com.zenlara.app.ui.components.MoneyLogToast
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import java.time.YearMonth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.zenlara.app.format.DateText
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.SelectorDeFecha
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
fun SavingsGoalsScreen(
    userId: String,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    // Each entry pairs a goal with the total contributed to it so far. The list is in the priority
    // order set by refresh, and its index is what the reorder buttons swap.
    val goals = remember { mutableStateOf(emptyList<Pair<SavingsGoal, Double>>()) }
    val accounts = remember { mutableStateOf(emptyList<Account>()) }
    val paymentSchedule = remember { mutableStateOf<PaymentSchedule?>(null) }
    // Id of the goal whose inline editor is open, or null. The edit fields below hold that
    // editor's unsaved values; the draft fields belong to the separate new-goal form.
    val selectedGoalId = remember { mutableStateOf<String?>(null) }
    val draftName = remember { mutableStateOf("") }
    val draftAmount = remember { mutableStateOf("") }
    val draftDate = remember { mutableStateOf("") }
    val draftAccountId = remember { mutableStateOf<String?>(null) }
    val editName = remember { mutableStateOf("") }
    val editAmountDigits = remember { mutableStateOf("") }
    val editTargetDate = remember { mutableStateOf("") }
    val editAccountId = remember { mutableStateOf<String?>(null) }
    // True while the new-goal form is shown. abrirEdicion clears it and the add button closes any
    // editor first, so at most one form is open at a time.
    val isAdding = remember { mutableStateOf(false) }
    val percentDraft = remember { mutableStateOf("") }
    val availableForSavings = remember { mutableStateOf<Double?>(null) }
    val count = remember { mutableStateOf(0) }
    val plan = remember { mutableStateOf<PercentSavingsGoal.Plan?>(null) }
    val ratio = remember { mutableStateOf(0.0) }
    val customPercent = remember { mutableStateOf(false) }
    val breakdown = remember { mutableStateOf<MonthlyObligations.Breakdown?>(null) }
    val confirmDeleteId = remember { mutableStateOf<String?>(null) }
    val showFed = remember { mutableStateOf(false) }
    val detailFed = remember { mutableStateOf(false) }
    val reportFed = remember { mutableStateOf(false) }
    val reportDraft = remember { mutableStateOf("") }

    // Loads the goal into the edit fields and hides the new-goal form. The amount is kept as the
    // digit string from MoneyLogAmountFormat.digitsFor, the same form hayCambios compares against.
    fun abrirEdicion(goal: SavingsGoal) {
        isAdding.value = false
        selectedGoalId.value = goal.id
        editName.value = goal.name
        editAmountDigits.value = MoneyLogAmountFormat.digitsFor(goal.targetAmount)
        editTargetDate.value = goal.targetDate
        editAccountId.value = goal.accountId
    }

    // Compares each edit field with the stored goal. The amount is compared as digit strings, so
    // it counts as unchanged only when the field holds exactly what digitsFor gives for the stored
    // target.
    fun hayCambios(goal: SavingsGoal): Boolean =
        editName.value != goal.name ||
            editAmountDigits.value != MoneyLogAmountFormat.digitsFor(goal.targetAmount) ||
            editTargetDate.value != goal.targetDate ||
            editAccountId.value != goal.accountId

    // Closes the editor, warning when unsaved edits are being discarded.
    fun cerrarEdicion() {
        // Looks the open goal up in the current list. If a reload or a delete removed it, nothing
        // is found and the editor closes without a warning.
        val abierto = goals.value.find { it.first.id == selectedGoalId.value }?.first
        if (abierto != null && hayCambios(abierto)) {
            MoneyLogToast.show(context, "No se guardó nada: toca Guardar para quedarte con los cambios.")
        }
        selectedGoalId.value = null
    }

    // Tapping the open goal closes it; tapping another one switches the editor to it.
    fun tocar(goal: SavingsGoal) {
        // Read before cerrarEdicion, because cerrarEdicion clears selectedGoalId.
        val estabaAbierto = selectedGoalId.value == goal.id
        cerrarEdicion()
        if (!estabaAbierto) abrirEdicion(goal)
    }

    val scope = rememberCoroutineScope()
    val s = LocalStrings.current
    val goalRepository = remember { SavingsGoalRepository() }
    val accountRepository = remember { AccountRepository() }
    // Remembered like the repositories above, so recomposition reuses one instance; this is the
    // only one here built over the local database from DatabaseProvider.
    val expenseRepository = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val confirmarBorrado = rememberConfirmarBorrado()
    val error = remember { mutableStateOf<String?>(null) }
    val hasAnyIncome = remember { mutableStateOf(false) }
    val percentGoal = remember { mutableStateOf<Double?>(null) }
    // Window length in months for the percent plan. 3 is also what refresh falls back to when
    // preferences are missing or can't be read. Changing it in the card edits only this state
    // until the percent is saved.
    val windowMonths = remember { mutableStateOf(3) }
    // Account linked to the percent goal. The picker changes only this state; it reaches the
    // preferences on save or disable, and any reload before that puts back the stored value.
    val savingsAccountId = remember { mutableStateOf<String?>(null) }
    val savedThisMonth = remember { mutableStateOf(0.0) }
    val editingPercent = remember { mutableStateOf(false) }
    val savingsAccountMenuExpanded = remember { mutableStateOf(false) }
    val creandoCuentaPorcentaje = remember { mutableStateOf(false) }

    // Binds refresh to this screen's state holders, so every caller here reloads the same set.
    suspend fun reload() = refresh(
        accountRepository, userId, expenseRepository, goalRepository, accounts, paymentSchedule, goals,
        hasAnyIncome, percentGoal, windowMonths, savingsAccountId, breakdown, plan, savedThisMonth,
    )

    // Runs on first composition and again whenever userId changes, cancelling the earlier load.
    // Cancellation is rethrown so a dropped load never shows as an error; any other failure is
    // logged and shown at the top of the screen.
    LaunchedEffect(userId) {
        try {
            reload()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar las metas", LogSafe.of(e))
            error.value = "No se pudieron cargar las metas."
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A missing plan becomes an all-zero Plan, so the card always has numbers to draw.
        PercentGoalCard(
            // The preference holds the fraction; the card shows and compares whole percents.
            percent = percentGoal.value?.times(100),
            windowMonths = windowMonths.value,
            plan = plan.value ?: PercentSavingsGoal.Plan(0.0, 0.0, 0.0),
            savedThisMonth = savedThisMonth.value,
            hasAnyIncome = hasAnyIncome.value,
            savingsAccountName = accounts.value.firstOrNull { it.id == savingsAccountId.value }?.name,
            obligations = breakdown.value,
            isEditing = editingPercent.value,
            percentInput = percentDraft.value,
            onPercentInputChange = { percentDraft.value = it },
            onStartEdit = {
                percentDraft.value = percentGoal.value?.let { (it * 100).toString() } ?: ""
                editingPercent.value = true
            },
            onCancelEdit = { editingPercent.value = false },
            onWindowMonthsChange = { windowMonths.value = it },
            onSave = {
                // The field holds a percentage; the preference stores the fraction.
                val percent = percentDraft.value.replace(',', '.').toDoubleOrNull()?.div(100)
                if (percent == null) {
                    // Example: "12,5" becomes "12.5", then 12.5, then 0.125 for storage. Text that
                    // doesn't parse, including an empty field, stops here with an error and no
                    // write.
                    error.value = "Escribe el porcentaje de ahorro."
                    return@PercentGoalCard
                }
                scope.launch {
                    try {
                        // Stores the percent together with the current window and linked account,
                        // so all three chosen in the card reach the preferences in one write.
                        // Editing closes only after the write succeeds, and reload then reads the
                        // stored values back.
                        UserPreferencesRepository().setSavingsPercentGoal(userId, percent, windowMonths.value, savingsAccountId.value)
                        editingPercent.value = false
                        MoneyLogToast.saved(context)
                        reload()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e("MoneyLog", "No se pudo guardar la meta", LogSafe.of(e))
                        error.value = "No se pudo guardar."
                    }
                }
            },
            onDisable = {
                scope.launch {
                    try {
                        // A null percent turns the goal off but keeps the window and account
                        // stored. The reload then sets percentGoal to null, which makes refresh
                        // compute savedThisMonth as the per-goal monthly sum.
                        UserPreferencesRepository().setSavingsPercentGoal(userId, null, windowMonths.value, savingsAccountId.value)
                        editingPercent.value = false
                        reload()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error.value = "No se pudo guardar."
                    }
                }
            },
            accountPicker = {
                // Cuenta de ahorro del %: ninguna, una de las cuentas, o una nueva que queda elegida.
                Box {
                    // The chip falls back to the no-link label when the id is null or is no longer
                    // among the loaded accounts.
                    MoneyLogChipButton(
                        accounts.value.firstOrNull { it.id == savingsAccountId.value }?.name ?: s.savingsNoLinkedAccountLabel,
                        { savingsAccountMenuExpanded.value = true },
                    )
                    DropdownMenu(savingsAccountMenuExpanded.value, { savingsAccountMenuExpanded.value = false }) {
                        DropdownMenuItem(text = { Text(s.savingsNoLinkedAccountLabel) }, onClick = {
                            savingsAccountMenuExpanded.value = false
                            savingsAccountId.value = null
                        })
                        for (account in accounts.value) {
                            DropdownMenuItem(text = { Text(account.name) }, onClick = {
                                savingsAccountMenuExpanded.value = false
                                savingsAccountId.value = account.id
                            })
                        }
                        ItemCrearEnMenu("+ Crear cuenta", onClick = {
                            savingsAccountMenuExpanded.value = false
                            creandoCuentaPorcentaje.value = true
                        })
                    }
                }
                if (creandoCuentaPorcentaje.value) {
                    // A created account is appended locally and selected at once, so it shows
                    // before the next reload. It is linked to the percent goal in preferences only
                    // when the percent is saved or disabled.
                    QuickAddAccountDialog(
                        userId,
                        { creandoCuentaPorcentaje.value = false },
                        { creada ->
                            creandoCuentaPorcentaje.value = false
                            accounts.value = accounts.value + creada
                            savingsAccountId.value = creada.id
                        },
                    )
                }
            },
        )

        MoneyLogSectionHeader("Metas")
        // aportado is the contributed total that refresh paired with each goal.
        goals.value.forEachIndexed { index, (goal, aportado) ->
            MoneyLogCard(Modifier.padding(top = 8.dp).clickable { tocar(goal) }) {
                Column(Modifier.weight(1f).padding(12.dp)) {
                    Text(goal.name, style = MaterialTheme.typography.titleSmall)
                    Text("${MoneyFormat.full(aportado)} / ${MoneyFormat.full(goal.targetAmount)}", style = MaterialTheme.typography.bodySmall)
                }
                // Up and down swap this card with its neighbour by list index. The enabled checks
                // keep the first goal from moving up and the last from moving down, so the second
                // index always stays inside the list.
                IconButton(
                    onClick = { swapPriority(scope, goals, goalRepository, error, accountRepository, userId, expenseRepository, accounts, paymentSchedule, hasAnyIncome, percentGoal, windowMonths, savingsAccountId, breakdown, plan, savedThisMonth, index, index - 1) },
                    enabled = index > 0,
                ) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Subir prioridad de ${goal.name}") }
                IconButton(
                    onClick = { swapPriority(scope, goals, goalRepository, error, accountRepository, userId, expenseRepository, accounts, paymentSchedule, hasAnyIncome, percentGoal, windowMonths, savingsAccountId, breakdown, plan, savedThisMonth, index, index + 1) },
                    enabled = index < goals.value.size - 1,
                ) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Bajar prioridad de ${goal.name}") }
                // SavingsGoalDeleteAction gets the refresh holders plus selectedGoalId and error,
                // and its result is used directly as the click handler.
                IconButton(
                    onClick = SavingsGoalDeleteAction(
                        confirmarBorrado, goal, scope, context, goalRepository, selectedGoalId, accountRepository, userId,
                        expenseRepository, accounts, paymentSchedule, goals, hasAnyIncome, percentGoal, windowMonths,
                        savingsAccountId, breakdown, plan, savedThisMonth, error,
                    ),
                ) { Icon(Icons.Filled.Delete, contentDescription = "Eliminar ${goal.name}") }
            }
            // The editor is drawn right under its own card, and only for the selected goal.
            if (selectedGoalId.value == goal.id) {
                MoneyLogFormCard(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    GoalFormFields(
                        userId, accounts.value, editName.value, { editName.value = it }, editAmountDigits.value,
                        { editAmountDigits.value = it }, editTargetDate.value, { editTargetDate.value = it },
                        editAccountId.value, { editAccountId.value = it }, { accounts.value = accounts.value + it },
                    )
                    MoneyLogPrimaryButton(s.saveButton, {
                        val amount = MoneyLogAmountFormat.toDoubleOrNull(editAmountDigits.value) ?: 0.0
                        // A goal without an id can't be addressed by the repository, so save does
                        // nothing for it.
                        val id = goal.id ?: return@MoneyLogPrimaryButton
                        scope.launch {
                            // Gets the name, date and account holders rather than their values, so
                            // those are read when the coroutine runs; the amount was already
                            // parsed above.
                            saveSavingsGoalEdit(
                                goalRepository, id, amount, context, error, editName, editTargetDate, editAccountId,
                                selectedGoalId, accountRepository, userId, expenseRepository, accounts, paymentSchedule,
                                goals, hasAnyIncome, percentGoal, windowMonths, savingsAccountId, breakdown, plan,
                                savedThisMonth,
                            )
                        }
                    }, Modifier.fillMaxWidth().padding(top = 8.dp))
                }
            }
        }

        // The label flips with isAdding. cerrarEdicion runs first, so opening the new-goal form
        // also closes any goal editor, with its unsaved-changes warning. Cancelling here leaves
        // the draft fields as typed, so reopening shows them again.
        MoneyLogSecondaryButton(
            if (isAdding.value) s.cancelButton else "+ Nueva meta",
            {
                cerrarEdicion()
                isAdding.value = !isAdding.value
            },
            Modifier.fillMaxWidth().padding(top = 12.dp),
        )
        if (isAdding.value) {
            MoneyLogFormCard(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                GoalFormFields(
                    userId, accounts.value, draftName.value, { draftName.value = it }, draftAmount.value,
                    { draftAmount.value = it }, draftDate.value, { draftDate.value = it },
                    draftAccountId.value, { draftAccountId.value = it }, { accounts.value = accounts.value + it },
                )
                MoneyLogPrimaryButton(s.saveButton, {
                    val amount = MoneyLogAmountFormat.toDoubleOrNull(draftAmount.value)
                    // All four checks must pass before anything is written. For example, amount
                    // "0" parses to 0.0 and is refused, just like a blank name or date. The linked
                    // account stays optional.
                    if (draftName.value.isBlank() || amount == null || amount <= 0.0 || draftDate.value.isBlank()) {
                        error.value = "Escribe el nombre, el monto y la fecha de la meta."
                        return@MoneyLogPrimaryButton
                    }
                    scope.launch {
                        // Receives the draft holders and isAdding as well as every holder refresh
                        // needs.
                        addSavingsGoal(
                            goalRepository, userId, amount, context, error, goals, draftName, draftDate, draftAccountId,
                            draftAmount, isAdding, accountRepository, expenseRepository, accounts, paymentSchedule,
                            hasAnyIncome, percentGoal, windowMonths, savingsAccountId, breakdown, plan, savedThisMonth,
                        )
                    }
                }, Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        }
    }
}

// Recarga cuentas, calendario de pagos, metas, preferencias, el desglose de
// compromisos y el plan del %.
internal suspend fun refresh(
    accountRepo: AccountRepository,
    userId: String,
    expenseRepo: ExpenseRepository,
    goalRepo: SavingsGoalRepository,
    accounts: MutableState<List<Account>>,
    paymentSchedule: MutableState<PaymentSchedule?>,
    goals: MutableState<List<Pair<SavingsGoal, Double>>>,
    dataHasIncome: MutableState<Boolean>,
    percentGoal: MutableState<Double?>,
    windowMonths: MutableState<Int>,
    percentAccountId: MutableState<String?>,
    breakdown: MutableState<MonthlyObligations.Breakdown?>,
    plan: MutableState<PercentSavingsGoal.Plan?>,
    percentMonthlyContributed: MutableState<Double>,
) {
    // Each state is written as soon as its step finishes, so if a later read throws, accounts and
    // earlier fields are already updated while the rest keep their old values. The account,
    // expense and goal reads here have no catch, so their failures reach the caller.
    accounts.value = accountRepo.getAllVisible()
    // Si falla la lectura del calendario de pagos, queda en null en vez de
    // tumbar la pantalla.
    paymentSchedule.value = try {
        PaymentScheduleRepository().get(userId)
    } catch (e: Exception) {
        null
    }

    // Transactions are read once and used only to build the monthly income map below.
    val txs = expenseRepo.getAllVisibleForBalance()
    // las metas se ordenan por prioridad
    val goalList = goalRepo.getAll(userId).sortedBy { it.priority }
    // Makes one contributedSoFar call per goal, in priority order.
    val contributed = goalList.map { g ->
        // total aportado por meta; una meta sin id cuenta 0
        g to (g.id?.let { goalRepo.contributedSoFar(it) } ?: 0.0)
    }
    // Set before the breakdown step, which reads goals.value for both the goal list and the
    // saved-so-far map.
    goals.value = contributed
    val income = PercentSavingsGoal.monthlyIncome(txs)
    // Income counts as present when any month in the map is above zero; an empty map gives false.
    dataHasIncome.value = income.values.any { it > 0.0 }

    // Plan del %
    val prefs = try {
        UserPreferencesRepository().get(userId)
    } catch (e: Exception) {
        null
    }
    percentGoal.value = prefs?.savingsPercentGoal
    // Without preferences, whether missing or unreadable, the percent goal is off, the window is 3
    // and no account is linked.
    windowMonths.value = prefs?.savingsPercentWindowMonths ?: 3
    percentAccountId.value = prefs?.savingsPercentAccountId
    // Taken from the system clock and default zone; it is used for both the plan and this month's
    // contributions.
    val currentMonth = YearMonth.now()
    // El desglose de compromisos no es crítico; si falla se loguea y queda en null.
    breakdown.value = try {
        val recurring = RecurringExpenseRepository().getAll(userId)
        val debtRepo = InformalDebtRepository()
        val debts = debtRepo.getAll(userId)
        // total girado por préstamo, para el saldo vivo del desglose; si falla
        // alguna lectura, todas las deudas pesan completas
        val debtPaid = try {
            // Keyed by debt id, and debts without an id are left out. A single failing paidSoFar
            // drops the whole map.
            debts.mapNotNull { it.id }.associateWith { debtRepo.paidSoFar(it) }
        } catch (e: Exception) {
            emptyMap()
        }
        // Préstamos visibles, para sumarlos en el desglose.
        val loans = LoanRepository().getAllVisible()
        // lo aportado hasta ahora por meta, por id
        val savedSoFar = goals.value.mapNotNull { (g, v) -> g.id?.let { it to v } }.toMap()
        // Goals go in priority order, because goals.value was sorted above.
        MonthlyObligations.of(recurring, debts, debtPaid, goals.value.map { it.first }, savedSoFar, loans = loans)
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudieron calcular los compromisos", LogSafe.of(e))
        null
    }
    // The plan is built even with no percent goal, using 0.0, so the card gets a plan value either
    // way. windowMonths is the value just read from preferences, or 3.
    plan.value = PercentSavingsGoal.planFor(
        percent = percentGoal.value ?: 0.0,
        monthlyIncome = income,
        month = currentMonth,
        months = windowMonths.value,
    )
    // Con meta en %, lo contribuido del mes sale del checklist; si no, es lo
    // aportado en el mes a cada meta.
    percentMonthlyContributed.value = if (percentGoal.value != null) {
        // CancellationException is rethrown before the general catch, so cancelling the load isn't
        // turned into 0.0.
        try {
            // Only this month's checklist entries of kind percent_goal feed markedInPaydays.
            PaydayChecklistRepository()
                .getDelMes(userId, "percent_goal", currentMonth)
                .let { PercentSavingsGoal.markedInPaydays(it, currentMonth) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            0.0
        }
    } else {
        // Example: goal A with 50.0 this month, goal B whose read throws, and a goal without an id
        // give 50.0 + 0.0 + 0.0 = 50.0.
        goals.value.sumOf { (g, _) ->
            // Suma del contribuido en el mes por meta: una que falle no debe tirar la pantalla.
            g.id?.let {
                try {
                    goalRepo.contributedInMonth(it, currentMonth)
                } catch (e: Exception) {
                    0.0
                }
            } ?: 0.0
        }
    }
}

/**
 * Form fields of a savings goal: name, target amount, linked account and optional deadline.
 */
@Composable
private fun GoalFormFields(
    userId: String,
    accounts: List<Account>,
    name: String,
    onNameChange: (String) -> Unit,
    amountDigits: String,
    onAmountDigitsChange: (String) -> Unit,
    targetDate: String,
    onTargetDateChange: (String) -> Unit,
    accountId: String?,
    onAccountIdChange: (String?) -> Unit,
    onAccountCreated: (Account) -> Unit,
) {
    val s = LocalStrings.current
    // These are local UI flags. The field values live in the caller and change only through the
    // callbacks.
    var menuOpen by remember { mutableStateOf(false) }
    var creandoCuenta by remember { mutableStateOf(false) }
    var dateOpen by remember { mutableStateOf(false) }
    // Sentence capitalization applies to the name field only.
    val keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
    OutlinedTextField(
        value = name,
        onValueChange = onNameChange,
        label = { Text(s.nameLabel) },
        keyboardOptions = keyboard,
        modifier = Modifier.fillMaxWidth(),
    )
    // amountDigits stays a digit string; the caller turns it into a number with
    // MoneyLogAmountFormat.
    MoneyLogAmountField(
        value = amountDigits,
        onValueChange = onAmountDigitsChange,
        modifier = Modifier.fillMaxWidth(),
        label = s.savingsTargetAmountLabel,
    )

    // Falls back to the no-link label for a null id or for one not among the given accounts.
    val linkedName = accounts.firstOrNull { it.id == accountId }?.name ?: s.savingsNoLinkedAccountLabel
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.padding(top = 8.dp),
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        MoneyLogChipButton("${s.savingsLinkAccountLabel}: $linkedName", { menuOpen = true })
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(text = { Text(s.savingsNoLinkedAccountLabel) }, onClick = {
                onAccountIdChange(null)
                menuOpen = false
            })
            accounts.forEach { account ->
                DropdownMenuItem(text = { Text(account.name) }, onClick = {
                    onAccountIdChange(account.id)
                    menuOpen = false
                })
            }
            ItemCrearEnMenu("+ Crear cuenta", onClick = {
                menuOpen = false
                creandoCuenta = true
            })
        }
    }
    // Create an account → link it to this goal.
    if (creandoCuenta) {
        // onAccountCreated runs before onAccountIdChange, so the caller adds the account to its
        // list and the new id selects it in the same step. Both land before the next
        // recomposition.
        QuickAddAccountDialog(
            userId = userId,
            onDismiss = { creandoCuenta = false },
            onCreated = { created ->
                creandoCuenta = false
                onAccountCreated(created)
                onAccountIdChange(created.id)
            },
        )
    }
    Spacer(Modifier.height(8.dp))
    // A blank target date shows the choose label; any other value is formatted with DateText in
    // the current locale.
    MoneyLogPrimaryButton(
        text = if (targetDate.isBlank()) s.savingsChooseDeadlineButton else "${s.savingsDeadlinePrefix}: ${DateText.of(targetDate, s.locale)}",
        onClick = { dateOpen = true },
    )
    if (dateOpen) {
        // targetDate is read as an ISO yyyy-MM-dd date at UTC midnight, the frame the Material
        // date picker uses for its millis. Blank or unparsable text opens the picker with nothing
        // selected.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = try {
                LocalDate.parse(targetDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            } catch (e: Exception) {
                null
            },
        )
        DatePickerDialog(
            onDismissRequest = { dateOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // Instant.toString gives an ISO-8601 UTC timestamp, so its first 10
                        // characters are yyyy-MM-dd, the same text LocalDate.parse reads above.
                        // With no selection, the date is left as it was and the dialog just
                        // closes.
                        onTargetDateChange(Instant.ofEpochMilli(it).toString().take(10))
                    }
                    dateOpen = false
                }) { Text(s.actionSave) }
            },
            dismissButton = { TextButton(onClick = { dateOpen = false }) { Text(s.cancel) } },
        ) {
            // Shares pickerState with the confirm button, which reads the chosen day from it.
            SelectorDeFecha(
                state = pickerState,
            )
        }
    }
}
