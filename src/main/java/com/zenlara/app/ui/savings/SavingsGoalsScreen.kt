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

@Composable
fun SavingsGoalsScreen(
    userId: String,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val goals = remember { mutableStateOf(emptyList<Pair<SavingsGoal, Double>>()) }
    val accounts = remember { mutableStateOf(emptyList<Account>()) }
    val paymentSchedule = remember { mutableStateOf<PaymentSchedule?>(null) }
    val selectedGoalId = remember { mutableStateOf<String?>(null) }
    val draftName = remember { mutableStateOf("") }
    val draftAmount = remember { mutableStateOf("") }
    val draftDate = remember { mutableStateOf("") }
    val draftAccountId = remember { mutableStateOf<String?>(null) }
    val editName = remember { mutableStateOf("") }
    val editAmountDigits = remember { mutableStateOf("") }
    val editTargetDate = remember { mutableStateOf("") }
    val editAccountId = remember { mutableStateOf<String?>(null) }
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

    fun abrirEdicion(goal: SavingsGoal) {
        // An open add form would otherwise stay visible alongside the editor.
        isAdding.value = false
        selectedGoalId.value = goal.id
        editName.value = goal.name
        // Stored as digits in the same form hayCambios compares against, so opening a goal without
        // touching it never counts as a change.
        editAmountDigits.value = MoneyLogAmountFormat.digitsFor(goal.targetAmount)
        editTargetDate.value = goal.targetDate
        editAccountId.value = goal.accountId
    }

    // Compares field by field against the stored goal; typing a value and then restoring it counts
    // as no change.
    fun hayCambios(goal: SavingsGoal): Boolean =
        editName.value != goal.name ||
            editAmountDigits.value != MoneyLogAmountFormat.digitsFor(goal.targetAmount) ||
            editTargetDate.value != goal.targetDate ||
            editAccountId.value != goal.accountId

    // Closes the editor, warning when unsaved edits are being discarded.
    fun cerrarEdicion() {
        // Looks up the goal by id in the current list; if it was removed meanwhile, no warning is
        // shown and the editor just closes.
        val abierto = goals.value.find { it.first.id == selectedGoalId.value }?.first
        if (abierto != null && hayCambios(abierto)) {
            MoneyLogToast.show(context, "No se guardó nada: toca Guardar para quedarte con los cambios.")
        }
        selectedGoalId.value = null
    }

    // Tapping the open goal closes it; tapping another one switches the editor to it.
    fun tocar(goal: SavingsGoal) {
        // Read before cerrarEdicion(), which clears selectedGoalId; checking afterwards would
        // always see null and reopen the goal that was just tapped closed.
        val estabaAbierto = selectedGoalId.value == goal.id
        // Closing first means switching goals also warns about unsaved edits on the previously
        // open goal, not only when collapsing it.
        cerrarEdicion()
        if (!estabaAbierto) abrirEdicion(goal)
    }

    val scope = rememberCoroutineScope()
    val s = LocalStrings.current
    val goalRepository = remember { SavingsGoalRepository() }
    val accountRepository = remember { AccountRepository() }
    val expenseRepository = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val confirmarBorrado = rememberConfirmarBorrado()
    val error = remember { mutableStateOf<String?>(null) }
    val hasAnyIncome = remember { mutableStateOf(false) }
    val percentGoal = remember { mutableStateOf<Double?>(null) }
    val windowMonths = remember { mutableStateOf(3) }
    val savingsAccountId = remember { mutableStateOf<String?>(null) }
    val savedThisMonth = remember { mutableStateOf(0.0) }
    val editingPercent = remember { mutableStateOf(false) }
    val savingsAccountMenuExpanded = remember { mutableStateOf(false) }
    val creandoCuentaPorcentaje = remember { mutableStateOf(false) }

    suspend fun reload() = refresh(
        accountRepository, userId, expenseRepository, goalRepository, accounts, paymentSchedule, goals,
        hasAnyIncome, percentGoal, windowMonths, savingsAccountId, breakdown, plan, savedThisMonth,
    )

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
        PercentGoalCard(
            percent = percentGoal.value,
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
                scope.launch {
                    try {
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
        goals.value.forEachIndexed { index, (goal, aportado) ->
            MoneyLogCard(Modifier.padding(top = 8.dp).clickable { tocar(goal) }) {
                Column(Modifier.weight(1f).padding(12.dp)) {
                    Text(goal.name, style = MaterialTheme.typography.titleSmall)
                    Text("${MoneyFormat.full(aportado)} / ${MoneyFormat.full(goal.targetAmount)}", style = MaterialTheme.typography.bodySmall)
                }
                IconButton(
                    onClick = { swapPriority(scope, goals, goalRepository, error, accountRepository, userId, expenseRepository, accounts, paymentSchedule, hasAnyIncome, percentGoal, windowMonths, savingsAccountId, breakdown, plan, savedThisMonth, index, index - 1) },
                    enabled = index > 0,
                ) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Subir prioridad de ${goal.name}") }
                IconButton(
                    onClick = { swapPriority(scope, goals, goalRepository, error, accountRepository, userId, expenseRepository, accounts, paymentSchedule, hasAnyIncome, percentGoal, windowMonths, savingsAccountId, breakdown, plan, savedThisMonth, index, index + 1) },
                    enabled = index < goals.value.size - 1,
                ) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Bajar prioridad de ${goal.name}") }
                IconButton(
                    onClick = SavingsGoalDeleteAction(
                        confirmarBorrado, goal, scope, context, goalRepository, selectedGoalId, accountRepository, userId,
                        expenseRepository, accounts, paymentSchedule, goals, hasAnyIncome, percentGoal, windowMonths,
                        savingsAccountId, breakdown, plan, savedThisMonth, error,
                    ),
                ) { Icon(Icons.Filled.Delete, contentDescription = "Eliminar ${goal.name}") }
            }
            if (selectedGoalId.value == goal.id) {
                MoneyLogFormCard(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    GoalFormFields(
                        userId, accounts.value, editName.value, { editName.value = it }, editAmountDigits.value,
                        { editAmountDigits.value = it }, editTargetDate.value, { editTargetDate.value = it },
                        editAccountId.value, { editAccountId.value = it }, { accounts.value = accounts.value + it },
                    )
                    MoneyLogPrimaryButton(s.saveButton, {
                        val amount = MoneyLogAmountFormat.toDoubleOrNull(editAmountDigits.value) ?: 0.0
                        val id = goal.id ?: return@MoneyLogPrimaryButton
                        scope.launch {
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
                    if (draftName.value.isBlank() || amount == null || amount <= 0.0 || draftDate.value.isBlank()) {
                        error.value = "Escribe el nombre, el monto y la fecha de la meta."
                        return@MoneyLogPrimaryButton
                    }
                    scope.launch {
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
