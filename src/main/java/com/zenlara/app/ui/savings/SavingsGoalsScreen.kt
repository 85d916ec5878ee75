package com.zenlara.app.ui.savings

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
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val goals = remember { mutableStateOf(emptyList<Pair<SavingsGoal, Double>>()) }
    val accounts = remember { mutableStateOf(emptyList<Account>()) }
    val paymentSchedule = remember { mutableStateOf(PaymentSchedule()) }
    val selectedGoalId = remember { mutableStateOf<String?>(null) }
    val draftName = remember { mutableStateOf("") }
    val draftAmount = remember { mutableStateOf("") }
    val draftDate = remember { mutableStateOf("") }
    val draftAccountId = remember { mutableStateOf("") }
    val editName = remember { mutableStateOf("") }
    val editAmountDigits = remember { mutableStateOf("") }
    val editTargetDate = remember { mutableStateOf("") }
    val editAccountId = remember { mutableStateOf("") }
    val isAdding = remember { mutableStateOf(false) }
    val percentDraft = remember { mutableStateOf("") }
    val availableForSavings = remember { mutableStateOf<Double?>(null) }
    val count = remember { mutableStateOf(0) }
    val plan = remember { mutableStateOf(PercentSavingsGoal.Plan()) }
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

}
