/*
 * Shows the user's recurring charges as cards, with forms to add, edit and delete a charge and to
 * pay down its outstanding balance. All shown data lives in four MutableState holders that
 * refreshRecurringExpenses fills: the rules, the month of each rule's latest linked charge, the
 * accounts, and the recorded monthly amounts. The save, delete and payment helpers are handed
 * those same holders. Tapping a card copies the rule into the edit states, and RecurringFields and
 * the save button then work on those states. The add form uses its own parallel set of states, so
 * editing a card does not touch a half-filled new charge.
 */
package com.zenlara.app.ui.recurring

import android.content.Context
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogDayPicker
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.RecurringExpenseAmountRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.recurring.ServiceTrend
import java.time.YearMonth

/**
 * Recarga la pestaña de recurrentes: las reglas del usuario, el mes del último cobro ligado a cada
 * una (de los movimientos, con la base local de [context]), las cuentas y los montos
 * anotados de los recurrentes variables.
 */
internal suspend fun refreshRecurringExpenses(
    repository: RecurringExpenseRepository,
    userId: String?,
    context: Context,
    accountRepository: AccountRepository,
    itemsState: MutableState<List<RecurringExpense>>,
    ultimosCobrosState: MutableState<Map<String, YearMonth>>,
    accountsState: MutableState<List<Account>>,
    recordedAmountsState: MutableState<Map<String, Map<YearMonth, Double>>>,
) {
    // A null user returns before any state is touched, so the screen keeps whatever it showed
    // before.
    userId ?: return
    // The loads run one after another. If a later step throws, the states already assigned keep
    // their new values and the remaining ones keep their old values.
    itemsState.value = repository.getAll(userId)
    accountsState.value = accountRepository.getAllVisible()
    // A new ExpenseRepository is built on the local database for each refresh; it supplies the
    // movements used to find linked charges.
    val gastos = ExpenseRepository(DatabaseProvider.get(context)).getAllForBalance(userId)
    // For each rule id that CobrosPorConfirmar links to movements, the latest of its dates is kept
    // and reduced to its year and month. Rules without linked movements get no entry, and their
    // card shows no "Último cobro" line.
    ultimosCobrosState.value = CobrosPorConfirmar.ligados(gastos)
        .mapValues { (_, fechas) -> YearMonth.from(fechas.max()) }
    recordedAmountsState.value = RecurringExpenseAmountRepository().byExpenseAndMonth(userId)
}

@Composable
private fun AccountPicker(accounts: List<Account>, accountId: String?, onSelect: (String?) -> Unit) {
    var abierto by remember { mutableStateOf(false) }
    Box(Modifier.padding(top = 8.dp)) {
        // The chip shows the name of the account whose id matches. An id that is missing from the
        // list, including a null id, shows "ninguna".
        MoneyLogChipButton("Cuenta: ${accounts.firstOrNull { it.id == accountId }?.name ?: "ninguna"}", { abierto = true })
        DropdownMenu(abierto, { abierto = false }) {
            // "ninguna" sends null, and each choice closes the menu.
            DropdownMenuItem(text = { Text("ninguna") }, onClick = { onSelect(null); abierto = false })
            accounts.forEach { account ->
                DropdownMenuItem(text = { Text(account.name) }, onClick = { onSelect(account.id); abierto = false })
            }
        }
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }
}

/**
 * Pestaña de recurrentes de FINANZAS: cada gasto recurrente con su día, cuenta, frecuencia y saldo
 * pendiente; alta, edición, borrado y abonos al saldo pendiente.
 */
@Composable
fun RecurringExpensesScreen(userId: String) {
    // LocalStrings supplies the button labels. The red text at the top is set directly in Spanish.
    val context = LocalContext.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    val repository = remember { RecurringExpenseRepository() }
    val accountRepository = remember { AccountRepository() }
    val items = remember { mutableStateOf(emptyList<RecurringExpense>()) }
    val ultimosCobros = remember { mutableStateOf(emptyMap<String, YearMonth>()) }
    val accounts = remember { mutableStateOf(emptyList<Account>()) }
    val recordedAmounts = remember { mutableStateOf(emptyMap<String, Map<YearMonth, Double>>()) }
    val error = remember { mutableStateOf<String?>(null) }

    // Alta.
    val showAddForm = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val amountDigits = remember { mutableStateOf("") }
    val day = remember { mutableStateOf("") }
    val partido = remember { mutableStateOf(false) }
    val segundoDia = remember { mutableStateOf("") }
    val selectedAccountId = remember { mutableStateOf<String?>(null) }
    val chargeDayType = remember { mutableStateOf<String?>(null) }
    val newCategoryId = remember { mutableStateOf<String?>(null) }
    val reminderEnabled = remember { mutableStateOf(true) }
    val reminderDaysBefore = remember { mutableStateOf(0) }
    val isVariable = remember { mutableStateOf(false) }
    val newEveryMonths = remember { mutableStateOf(1) }
    val newFixedMonth = remember { mutableStateOf<Int?>(null) }
    val newKeyword = remember { mutableStateOf("") }
    val newOutstandingDigits = remember { mutableStateOf("") }
    val newOutstandingDate = remember { mutableStateOf("") }

    // Edición.
    val selectedId = remember { mutableStateOf<String?>(null) }
    val editingId = remember { mutableStateOf<String?>(null) }
    val editName = remember { mutableStateOf("") }
    val editAmountDigits = remember { mutableStateOf("") }
    val editDay = remember { mutableStateOf("") }
    val editPartido = remember { mutableStateOf(false) }
    val editSegundoDia = remember { mutableStateOf("") }
    val editChargeDayType = remember { mutableStateOf<String?>(null) }
    val editReminderEnabled = remember { mutableStateOf(true) }
    val editReminderDaysBefore = remember { mutableStateOf(0) }
    val editIsVariable = remember { mutableStateOf(false) }
    val editOutstandingDigits = remember { mutableStateOf("") }
    val editOutstandingDate = remember { mutableStateOf("") }
    val editEveryMonths = remember { mutableStateOf(1) }
    val editFixedMonth = remember { mutableStateOf<Int?>(null) }
    val editKeyword = remember { mutableStateOf("") }
    val editCategoryId = remember { mutableStateOf<String?>(null) }

    // Abono al saldo pendiente.
    val outstandingFor = remember { mutableStateOf<RecurringExpense?>(null) }
    val outstandingDigits = remember { mutableStateOf("") }
    val outstandingDate = remember { mutableStateOf(LocalDate.now().toString()) }

    // Keyed on userId, so the data reloads when the user changes. Cancellation is rethrown, and
    // any other failure shows the load message at the top.
    LaunchedEffect(userId) {
        try {
            refreshRecurringExpenses(repository, userId, context, accountRepository, items, ultimosCobros, accounts, recordedAmounts)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar los recurrentes", LogSafe.of(e))
            error.value = "No se pudieron cargar los recurrentes."
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // Errors appear here as text and stay until something sets error again. This screen never
        // clears them.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        items.value.forEach { item ->
            MoneyLogCard(
                Modifier.padding(top = 8.dp).clickable {
                    // Tapping the selected card again closes its edit form. Tapping another card
                    // selects it and copies every field of the rule into the edit states,
                    // discarding any unsaved edits of the previous card.
                    if (selectedId.value == item.id) {
                        selectedId.value = null
                        editingId.value = null
                    } else {
                        selectedId.value = item.id
                        editingId.value = item.id
                        editName.value = item.name
                        editAmountDigits.value = MoneyLogAmountFormat.digitsFor(item.amount)
                        editDay.value = item.dayOfMonth.toString()
                        // A rule counts as split when it has a second day; the second day's text
                        // is empty when there is none.
                        editPartido.value = item.secondDayOfMonth != null
                        editSegundoDia.value = item.secondDayOfMonth?.toString() ?: ""
                        editChargeDayType.value = item.chargeDayType
                        editReminderEnabled.value = item.reminderEnabled
                        // A missing reminder offset is shown as 0 days before.
                        editReminderDaysBefore.value = item.reminderDaysBefore ?: 0
                        editIsVariable.value = item.isVariable
                        // A balance of zero or less leaves the outstanding field empty rather than
                        // showing 0.
                        editOutstandingDigits.value = if (item.outstandingBalance > 0) MoneyLogAmountFormat.digitsFor(item.outstandingBalance) else ""
                        editOutstandingDate.value = item.outstandingTargetDate ?: ""
                        editEveryMonths.value = item.everyMonths
                        editFixedMonth.value = item.fixedMonth
                        editKeyword.value = item.matchKeyword ?: ""
                        editCategoryId.value = item.categoryId
                    }
                }
            ) {
                Column(Modifier.weight(1f).padding(12.dp)) {
                    Text(item.name, style = MaterialTheme.typography.titleSmall)
                    // One or two charge days, joined with " y ". A split rule on days 5 and 20
                    // shows "Día 5 y 20".
                    val dias = listOfNotNull(item.dayOfMonth, item.secondDayOfMonth).joinToString(" y ")
                    // The account name is added only when the rule's account is found among the
                    // visible accounts.
                    Text("Día $dias" + (accounts.value.firstOrNull { it.id == item.accountId }?.let { " · ${it.name}" } ?: ""), style = MaterialTheme.typography.bodySmall)
                    ultimosCobros.value[item.id]?.let { Text("Último cobro: $it", style = MaterialTheme.typography.labelSmall) }
                    if (item.outstandingBalance > 0) Text("Pendiente: ${MoneyFormat.full(item.outstandingBalance)}", style = MaterialTheme.typography.labelSmall)
                    // Un monto variable se lee con lo cobrado por mes: el de este mes (o su estimado) y el promedio.
                    if (item.isVariable) ServiceTrend.of(item, recordedAmounts.value[item.id].orEmpty()).let { t ->
                        Text("Este mes: ${MoneyFormat.full(t.current)}" + (if (t.currentIsEstimate) " (estimado)" else "") +
                            (if (t.average > 0.0) " · promedio ${MoneyFormat.full(t.average)}" else ""), style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The rule's stored amount, shown next to the details whether or not the rule is
                // variable.
                Text(MoneyFormat.full(item.amount), Modifier.padding(12.dp))
            }
            // The edit form appears right under the selected card.
            if (selectedId.value == item.id) {
                MoneyLogFormCard(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    RecurringFields(
                        editName, editAmountDigits, editDay, editPartido, editSegundoDia, editIsVariable,
                        editEveryMonths, editFixedMonth, editKeyword, editOutstandingDigits,
                    )
                    // The category picker writes only to the edit state, so a new category is
                    // stored only by the save button.
                    CategoriaDeRecurrente(userId, editCategoryId.value, { editCategoryId.value = it })
                    // Unlike the other edit fields, changing the account saves at once through
                    // setAccount and then refreshes the screen. A rule without an id is not saved
                    // but is still refreshed. Failures show a message and are not logged.
                    AccountPicker(accounts.value, item.accountId) { cuenta ->
                        val account = accounts.value.firstOrNull { it.id == cuenta }
                        scope.launch {
                            try {
                                item.id?.let { repository.setAccount(it, account?.id) }
                                refreshRecurringExpenses(repository, userId, context, accountRepository, items, ultimosCobros, accounts, recordedAmounts)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                error.value = "No se pudo actualizar."
                            }
                        }
                    }
                    MoneyLogPrimaryButton(strings.saveButton, {
                        val id = item.id ?: return@MoneyLogPrimaryButton
                        // Unlike the add form, editing does not validate the amount: empty or
                        // unreadable digits save as 0.0.
                        val amount = MoneyLogAmountFormat.toDoubleOrNull(editAmountDigits.value) ?: 0.0
                        // An empty or unreadable day keeps the rule's current day.
                        val dia = editDay.value.toIntOrNull() ?: item.dayOfMonth
                        val segundo = editSegundoDia.value.toIntOrNull()
                        // The second-day pair below is built whenever the second day parses, even
                        // when the box is unchecked. partidoOk is true only when the box is
                        // checked and the day parses. For example, a checked box with an empty
                        // second day gives false.
                        val partidoOk = editPartido.value && segundo != null
                        scope.launch {
                            saveRecurringExpense(
                                repository, id, amount, dia, partidoOk, segundo?.let { dia to it }, item, context, error,
                                editName, editChargeDayType, editReminderEnabled, editReminderDaysBefore, editIsVariable,
                                editOutstandingDigits, editOutstandingDate, editEveryMonths, editFixedMonth, editKeyword,
                                editCategoryId, editingId, selectedId, userId, context, accountRepository, items,
                                ultimosCobros, accounts, recordedAmounts,
                            )
                        }
                    }, Modifier.fillMaxWidth().padding(top = 8.dp))
                    // The payment button exists only while a balance is pending. Opening it clears
                    // the amount typed before; the date keeps its last value.
                    if (item.outstandingBalance > 0) {
                        MoneyLogSecondaryButton("Abonar al pendiente", {
                            outstandingFor.value = item
                            outstandingDigits.value = ""
                        }, Modifier.fillMaxWidth().padding(top = 8.dp))
                    }
                    // RecurringExpenseDeleteAction receives the selection states and all four data
                    // holders along with the item.
                    MoneyLogSecondaryButton(
                        strings.deleteLabel,
                        RecurringExpenseDeleteAction(
                            scope, item, context, repository, selectedId, editingId, userId, context, accountRepository,
                            items, ultimosCobros, accounts, recordedAmounts, error,
                        ),
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
            }
            // The id check keeps the payment form off rules without an id. With no form open,
            // outstandingFor's id reads as null, which would otherwise equal a null item id.
            if (outstandingFor.value?.id == item.id && item.id != null) {
                MoneyLogFormCard(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    MoneyLogAmountField(outstandingDigits.value, { outstandingDigits.value = it }, label = "Monto del abono", modifier = Modifier.fillMaxWidth())
                    MoneyLogPrimaryButton(
                        strings.saveButton,
                        SaveOutstandingPayment(
                            item, scope, outstandingDigits, repository, context, outstandingDate, outstandingFor, userId,
                            context, accountRepository, items, ultimosCobros, accounts, recordedAmounts, error,
                        ),
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    MoneyLogSecondaryButton(strings.cancelButton, { outstandingFor.value = null }, Modifier.fillMaxWidth().padding(top = 8.dp))
                }
            }
        }

        // The same button opens the add form and cancels it. Cancelling hides the form but keeps
        // what was typed in it.
        MoneyLogSecondaryButton(
            if (showAddForm.value) strings.cancelButton else "+ Nuevo recurrente",
            { showAddForm.value = !showAddForm.value },
            Modifier.fillMaxWidth().padding(top = 12.dp),
        )
        if (showAddForm.value) {
            MoneyLogFormCard(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                RecurringFields(name, amountDigits, day, partido, segundoDia, isVariable, newEveryMonths, newFixedMonth, newKeyword, newOutstandingDigits)
                AccountPicker(accounts.value, selectedAccountId.value) { selectedAccountId.value = it }
                CategoriaDeRecurrente(userId, newCategoryId.value, { newCategoryId.value = it })
                MoneyLogPrimaryButton(strings.saveButton, {
                    // The new charge needs a non-blank name, a readable amount above zero and a
                    // day. Otherwise only the message is set and nothing is saved.
                    val amt = MoneyLogAmountFormat.toDoubleOrNull(amountDigits.value)
                    val dia = day.value.toIntOrNull()
                    if (name.value.isBlank() || amt == null || amt <= 0.0 || dia == null) {
                        error.value = "Escribe el nombre, el monto y el día del cobro."
                        return@MoneyLogPrimaryButton
                    }
                    val segundo = segundoDia.value.toIntOrNull()
                    // The same rule as in editing: the split counts only when the box is checked
                    // and the second day parses.
                    val partidoOk = partido.value && segundo != null
                    scope.launch {
                        saveNewRecurringExpense(
                            repository, partidoOk, segundo?.let { dia to it }, userId, amt, dia, context, error, name,
                            selectedAccountId, chargeDayType, newCategoryId, reminderEnabled, reminderDaysBefore,
                            isVariable, newEveryMonths, newFixedMonth, newKeyword, newOutstandingDigits,
                            newOutstandingDate, amountDigits, day, showAddForm, context, accountRepository, items,
                            ultimosCobros, accounts, recordedAmounts,
                        )
                    }
                }, Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        }
    }
}

/** Campos compartidos del alta y la edición de un recurrente. */
@Composable
private fun RecurringFields(
    name: MutableState<String>,
    amountDigits: MutableState<String>,
    day: MutableState<String>,
    partido: MutableState<Boolean>,
    segundoDia: MutableState<String>,
    isVariable: MutableState<Boolean>,
    everyMonths: MutableState<Int>,
    fixedMonth: MutableState<Int?>,
    keyword: MutableState<String>,
    outstandingDigits: MutableState<String>,
) {
    // Every field writes straight into the caller's MutableState, so the add form and the edit
    // form each keep their own values.
    val strings = LocalStrings.current
    OutlinedTextField(name.value, { name.value = it }, label = { Text(strings.nameLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    MoneyLogAmountField(amountDigits.value, { amountDigits.value = it }, label = strings.amountLabel, modifier = Modifier.fillMaxWidth())
    // The picker works with an Int, while the state stores text. A cleared day is stored as an
    // empty string, which the callers then read as missing.
    MoneyLogDayPicker("Día del cobro", day.value.toIntOrNull(), { day.value = it?.toString() ?: "" })
    CheckRow("Se cobra en dos partes", partido.value) { partido.value = it }
    // The second day is shown only while the split box is checked. Unchecking the box hides the
    // field but keeps its text, which callers ignore through their own check.
    if (partido.value) MoneyLogDayPicker("Segundo día", segundoDia.value.toIntOrNull(), { segundoDia.value = it?.toString() ?: "" })
    CheckRow("El monto varía cada mes", isVariable.value) { isVariable.value = it }
    FrecuenciaFields(everyMonths.value, fixedMonth.value, keyword.value, { everyMonths.value = it }, { fixedMonth.value = it }, { keyword.value = it })
    // The optional balance starts as empty text; the save helpers receive these digits and read
    // the amount from them.
    MoneyLogAmountField(outstandingDigits.value, { outstandingDigits.value = it }, label = "Saldo pendiente (opcional)", modifier = Modifier.fillMaxWidth())
}
