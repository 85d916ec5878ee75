/*
 * Holds the home screen's background refresh plus the dialogs, filter bar and card it shows.
 * refreshHomeScreen pushes the local queue, then shows local pending movements next to the old
 * list. It starts the loads for expenses, categories, accounts and recurring expenses in parallel
 * and writes each result into the MutableState objects the caller owns. It then works out which
 * recurring charges this month are already covered and stores that on the phone, and writes the
 * snapshot cache. EditExpenseDialog keeps its split parts in local state, using CategoryPicker and
 * QuickAddCategoryDialog to pick or create categories. AddRecurringForDayDialog saves a new
 * recurring expense for a given day. FiltrosDelHistorial and CobrosPorConfirmarCard only report
 * choices back through their callbacks.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zenlara.app.data.local.SnapshotCache
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.format.TextCase
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.joint.FiltroDeMovimientos
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.recurring.PartesDeRecurrente
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.reminder.RecurrentesDelTelefono
import com.zenlara.app.ui.components.ItemCrearEnMenu
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.settings.QuickAddCategoryDialog
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.ListSerializer
import androidx.compose.material3.AlertDialog
import com.zenlara.app.ui.components.ToastOnError
import androidx.compose.runtime.rememberCoroutineScope
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.ui.components.MoneyLogAmountField
import kotlinx.coroutines.launch
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import com.zenlara.app.joint.FiltroDeMovimientos.Tipo
import androidx.compose.ui.text.font.FontWeight

// Busca en paralelo y publica cada resultado apenas llega
suspend fun refreshHomeScreen(
    repository: ExpenseRepository,
    userId: String,
    context: Context,
    allExpenses: MutableState<List<Expense>>,
    categoryRepository: CategoryRepository,
    accountRepository: AccountRepository,
    categories: MutableState<List<Category>>,
    accounts: MutableState<List<Account>>,
    recurrentes: MutableState<List<RecurringExpense>>,
    partes: MutableState<PaydaySlotShares.Shares>,
    // Nombres de las recurrentes por id
    nombresDeRecurrentes: MutableState<Map<String, String>>,
    firstRefreshDone: MutableState<Boolean>,
    calendarRefreshTrigger: MutableState<Int>,
    // Verdadero mientras se muestra la caché; el refresco lo apaga al terminar
    showingCached: MutableState<Boolean>
): Unit = coroutineScope {
    // Sube primero la cola local; si falla, solo se registra
    try {
        // Runs before pendientesLocales is read, so the read below sees the queue as it is after
        // the push; any failure other than cancellation is only logged and the refresh goes on.
        repository.syncPendingCache(userId)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled refresh stops here
        // instead of being swallowed and carrying on.
        throw e
    } catch (e: Exception) {
        Log.w("MoneyLog", "No se pudo subir la cola local", LogSafe.of(e))
    }
    // Luego `pendientes` se rescata para mostrarlos encima del refresco
    // (un movimiento sin conexión aparece)
    val pendientes = try {
        // On any non-cancellation failure this falls back to an empty list, so the refresh still
        // runs with server data alone.
        repository.pendientesLocales(userId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
    // Quita los movimientos sin id (los locales) para que no se dupliquen con `pendientes`
    val soloConId = allExpenses.value.filter { it.id != null }
    // Example: the list holds server items A and B plus an old local item without an id, and
    // pendientes is [P]. The result is [A, B, P], so the stale local copy is not shown twice while
    // the fresh data loads.
    allExpenses.value = soloConId + pendientes

    // --- REFRESCO EN SEGUNDO PLANO ---
    // Lanza las llamadas en paralelo y aplica cada resultado conforme se espera
    val expensesJob = async { homeScreenExpensesJob(repository) }
    // All four loads start at once inside coroutineScope. If any of them throws, the scope cancels
    // the others and the exception leaves refreshHomeScreen. No later state update, phone save or
    // cache write then happens.
    val categoriesJob = async { homeScreenCategoriesJob(categoryRepository, userId) }
    val accountsJob = async { homeScreenAccountsJob(accountRepository) }
    val recurrentesJob = async { homeScreenRecurrentesJob() }

    // Results are awaited in a fixed order, so expenses are published first even if another load
    // finished earlier. Each later state waits for the awaits before it.
    val refrescados = expensesJob.await()
    // The pending list read before the loads is appended again after the fresh server list,
    // keeping offline movements visible at the end.
    allExpenses.value = refrescados + pendientes
    categories.value = categoriesJob.await()
    accounts.value = accountsJob.await()
    // Kept in a local value so the key and name steps below use this exact list rather than
    // re-reading state.
    val listaRecurrentes = recurrentesJob.await()
    recurrentes.value = listaRecurrentes
    // Con las recurrentes a la mano se carga el reparto y se le pasa al aviso del celular abajo
    partes.value = PaydaySlotShares.load(userId, repository)

    // Lo que los cobros ligados ya cubren de este mes: esas fechas quedan fuera del aviso
    val ligadosPorReferencia = CobrosPorConfirmar.ligados(allExpenses.value)
    // For each recurring expense with an id, this takes its parts for the current month from
    // partes. It keeps the parts that linked charges in allExpenses (pending ones included)
    // already cover and turns each into a key. Items without an id add nothing. Example: a
    // recurring expense "r1" with two parts this month, one of them linked, yields one key built
    // from "r1" and that part.
    val llaves = listaRecurrentes.flatMap { recurrente ->
            val referencia = recurrente.id ?: return@flatMap emptyList()
            // YearMonth.now() uses the system clock and default time zone, so the month follows
            // the device's current date.
            val partesDelMes = PartesDeRecurrente.delMes(recurrente, YearMonth.now(), partes.value)
            PartesDeRecurrente.cubiertas(recurrente, partesDelMes, ligadosPorReferencia[referencia].orEmpty())
                .map { CobrosPorConfirmar.llave(referencia, it) }
        }
    // Guarda en el teléfono las recurrentes y las llaves ya cubiertas
    RecurrentesDelTelefono.guardar(context, userId, listaRecurrentes, llaves.toSet())
    // Nombre con estilo oración por id
    nombresDeRecurrentes.value = listaRecurrentes
        .mapNotNull { recurrente -> recurrente.id?.let { it to TextCase.sentence(recurrente.name) } }
        .toMap()

    // A partir de la 2ª carga avisa al calendario para que repinte; la 1ª solo la marca
    if (firstRefreshDone.value)
        // The counter only ever goes up, so every refresh after the first changes the value
        // observers watch.
        calendarRefreshTrigger.value += 1
    else
        firstRefreshDone.value = true
    // Ya no se muestra la caché
    showingCached.value = false
    // Escribe la caché del snapshot
    SnapshotCache.write(context, userId, "expenses", ListSerializer(Expense.serializer()), refrescados)
    // The expenses snapshot stores refrescados only, not pendientes, so queued local movements
    // never enter this cache. Accounts and categories are read back from the state set above.
    SnapshotCache.write(context, userId, "accounts", ListSerializer(Account.serializer()), accounts.value)
    SnapshotCache.write(context, userId, "categories", ListSerializer(Category.serializer()), categories.value)
}

// --- Lectura y escritura de estados de la pantalla ---
private fun readFiltro(state: MutableState<FiltroDeMovimientos.Tipo>): FiltroDeMovimientos.Tipo = state.value

private fun readCategoria(state: MutableState<Category>): Category = state.value

private fun readTexto(state: MutableState<String>): String = state.value

private fun readEntero(state: MutableState<Int>): Int = state.value

private fun writeEntero(state: MutableState<Int>, v: Int) { state.value = v }

/**
 * Starts with a single part holding the expense's whole amount as digits and its category. The
 * user can split it into several parts. onConfirm receives one (categoryId, amount) pair per part,
 * in the order shown.
 */
@Composable
internal fun EditExpenseDialog(
    expense: Expense,
    userId: String,
    categories: List<Category>,
    onDismiss: () -> Unit,
    onConfirm: (List<Pair<String, Double>>) -> Unit
) {
    val strings = localStrings.current
    // remember has no key, so the parts come from expense only on first composition; passing a
    // different expense later keeps the old parts.
    val parts = remember {
        mutableStateOf(
            listOf(
                SplitPart(
                    amountDigits = MoneyLogAmountFormat.digitsFor(expense.amount),
                    categoryId = expense.categoryId
                )
            )
        )
    }
    // Keyed on categories: when the parameter changes, this resets to it and drops any categories
    // created locally in the dialog.
    var listaDeCategorias by remember(categories) { mutableStateOf(categories) }
    // Index of the split part for which a new category is being created, or null
    var creandoCategoriaPara by remember { mutableStateOf<Int?>(null) }
    // Parts whose digits don't parse add 0, so the shown total counts only the parseable amounts.
    val totalMonto = parts.value.sumOf { MoneyLogAmountFormat.toDoubleOrNull(it.amountDigits) ?: 0.0 }
    // Save is enabled only when every part has a category and an amount that parses to more than
    // 0. An empty or unparsable amount blocks it.
    val puedeGuardar = parts.value.all {
        it.categoryId != null && (MoneyLogAmountFormat.toDoubleOrNull(it.amountDigits) ?: 0.0) > 0
    }

    Dialog(onDismissRequest = onDismiss) {
        MoneyLogFormCard {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(strings.editExpense, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                parts.value.forEachIndexed { index, part ->
                    Row(verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            value = MoneyLogAmountFormat.display(part.amountDigits),
                            onValueChange = { newValue ->
                                parts.value = parts.value.toMutableList().also {
                                    // Only digits are kept from the typed text, so the separators
                                    // that display() adds are stripped back to raw digits before
                                    // storing.
                                    it[index] = it[index].copy(amountDigits = newValue.filter { digit -> digit.isDigit() })
                                }
                            },
                            label = { Text(strings.amountLabel) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        // The remove button appears only with two or more parts, so the list can
                        // never become empty.
                        if (parts.value.size > 1) {
                            TextButton(onClick = {
                                parts.value = parts.value.toMutableList().also { it.removeAt(index) }
                            }) { Text("-") }
                        }
                    }

                    // onRequestCreate records this part's index, so a newly created category is
                    // assigned to the part that asked for it.
                    CategoryPicker(
                        categories = listaDeCategorias,
                        selected = part.categoryId,
                        onChange = { selectedId ->
                            parts.value = parts.value.toMutableList().also {
                                it[index] = it[index].copy(categoryId = selectedId)
                            }
                        },
                        onRequestCreate = { creandoCategoriaPara = index }
                    )

                    if (index < parts.value.lastIndex) Spacer(Modifier.height(8.dp))
                }

                Spacer(Modifier.height(8.dp))
                // A new part preselects the first category, or none if the list is empty. Its
                // amount uses SplitPart's default, so save stays disabled until an amount above 0
                // is entered.
                TextButton(onClick = {
                    parts.value = parts.value + SplitPart(
                        categoryId = listaDeCategorias.firstOrNull()?.id
                    )
                }) {
                    Text(strings.splitCategoryAddLeg)
                }

                // The split summary appears only once the parsed total is above 0.
                if (totalMonto > 0.0) {
                    Text(
                        text = strings.splitCategoryIsSplit(MoneyFormat.full(totalMonto)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Spacer(Modifier.height(20.dp))
                MoneyLogSaveCancelRow(
                    onCancel = onDismiss,
                    onSave = {
                        onConfirm(
                            parts.value.map { part ->
                                val amount = MoneyLogAmountFormat.toDoubleOrNull(part.amountDigits) ?: 0.0
                                // Relies on puedeGuardar, which already required a category for
                                // every part before the save button could be pressed.
                                part.categoryId!! to amount
                            }
                        )
                    },
                    enabled = puedeGuardar
                )
            }
            // Shown over the form while an index is pending. A created category is appended to the
            // local list and put on that part; dismissing or creating clears the index and closes
            // it.
            creandoCategoriaPara?.let { indexPendiente ->
                QuickAddCategoryDialog(
                    userId = userId,
                    onDismiss = { creandoCategoriaPara = null },
                    onCreated = { created ->
                        listaDeCategorias = listaDeCategorias + created
                        parts.value = parts.value.toMutableList().also {
                            // Only the part that asked for the new category changes; the other
                            // parts keep their choices.
                            it[indexPendiente] = it[indexPendiente].copy(categoryId = created.id)
                        }
                        creandoCategoriaPara = null
                    }
                )
            }
        }
    }
}

/** Chip con la categoría elegida y su menú; el último renglón pide crear una nueva. */
@Composable
private fun CategoryPicker(
    categories: List<Category>,
    selected: String?,
    onChange: (String?) -> Unit,
    onRequestCreate: () -> Unit,
) {
    val strings = localStrings.current
    // Each picker keeps its own open flag, so opening one part's menu leaves the others closed.
    var abierto by remember { mutableStateOf(false) }
    Box {
        // Shows the default label when nothing is selected or the selected id is not in the list.
        MoneyLogChipButton(categories.find { it.id == selected }?.name ?: strings.manualCategoryDefault, { abierto = true })
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            categories.forEach { c ->
                DropdownMenuItem(text = { Text(c.name) }, onClick = { abierto = false; onChange(c.id) })
            }
            // The create entry always comes after every category. Closing the menu before the
            // request keeps it from staying open under the create dialog.
            ItemCrearEnMenu(strings.categoryCreateNew) { abierto = false; onRequestCreate() }
        }
    }
}

/** Cancelar y Guardar al pie de un formulario. */
@Composable
private fun MoneyLogSaveCancelRow(onCancel: () -> Unit, onSave: () -> Unit, enabled: Boolean) {
    val strings = localStrings.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        TextButton(onClick = onCancel) { Text(strings.cancelButton) }
        TextButton(onClick = onSave, enabled = enabled) { Text(strings.saveButton) }
    }
}

/**
 * Creates a recurring expense due on dayOfMonth from a name and an amount typed as digits.
 */
@Composable
internal fun AddRecurringForDayDialog(
    userId: String,
    dayOfMonth: Int,
    onDismiss: () -> Unit,
) {
    // Remembered so the same repository instance serves every save attempt while the dialog is
    // shown.
    val repository = remember { RecurringExpenseRepository() }
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var amountDigits by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Passed the current error each time, so a failed save's message can show as a toast as well
    // as in the text below the fields.
    ToastOnError(error)
    val s = localStrings.current

    AlertDialog(
        onDismissRequest = onDismiss,
        // The title template carries a "{day}" placeholder for the day of the month
        title = { Text(s.homeAddRecurringDialogTitle.replace("{day}", dayOfMonth.toString())) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(s.nameLabel) },
                )
                MoneyLogAmountField(
                    value = amountDigits,
                    onValueChange = { amountDigits = it },
                    label = s.amountLabel,
                )
                error?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        // The digits are read as cents: "1250" becomes 1250 and is saved as 12.5.
                        // Empty, non-numeric, zero or negative input, or a blank name, just
                        // re-enables the button without any message.
                        val cents = amountDigits.toLongOrNull()
                        val nameTrim = name.trim()
                        if (cents == null || cents <= 0L || nameTrim.isEmpty()) {
                            saving = false
                            return@launch
                        }
                        // runCatching turns any failure from add into a result. On failure its
                        // message becomes the error; on success the error is cleared and the
                        // dialog closes.
                        val r = runCatching { repository.add(RecurringExpense(userId = userId, name = nameTrim, amount = cents / 100.0, dayOfMonth = dayOfMonth)) }
                        saving = false
                        error = r.exceptionOrNull()?.message
                        if (r.isSuccess) {
                            onDismiss()
                        }
                    }
                },
                enabled = !saving,
            ) { Text(s.actionOk) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.actionCancel) }
        },
    )
}

@Composable
internal fun FiltrosDelHistorial(
    tipo: Tipo,
    onTipo: (Tipo) -> Unit,
    categoria: Category?,
    categorias: List<Category>,
    onCategoria: (Category?) -> Unit,
    cuenta: String?,
    cuentas: List<Account>,
    onCuenta: (String?) -> Unit
) {
    // Labels are fixed Spanish strings rather than entries from localStrings.
    fun nombreTipo(t: Tipo): String = when (t) {
        Tipo.TODOS -> "Gastos e ingresos"
        Tipo.GASTOS -> "Gastos"
        Tipo.INGRESOS -> "Ingresos"
    }

    // Categorías principales ordenadas por nombre, cada una seguida de sus
    // subcategorías (también ordenadas) mostradas con sangría.
    val principales = categorias.filter { it.parentCategoryId == null }.sortedBy { it.name.lowercase() }
    // Example: top-level Food and Rent, with Snacks under Food, give Food, then "   Snacks", then
    // Rent. Only direct children of top-level categories are listed, so deeper levels do not
    // appear.
    val opcionesCategoria = buildList<Pair<String, () -> Unit>> {
        principales.forEach { padre ->
            add(padre.name to { onCategoria(padre) })
            categorias.filter { it.parentCategoryId == padre.id }
                .sortedBy { it.name.lowercase() }
                .forEach { hijo -> add("   " + hijo.name to { onCategoria(hijo) }) }
        }
    }

    // Scrolls sideways so the menus stay on one line instead of wrapping when they don't fit.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Tipo (gastos / ingresos / todos).
        MenuDeFiltro(
            texto = nombreTipo(tipo),
            activo = tipo != Tipo.TODOS,
            opciones = Tipo.entries.map { t -> nombreTipo(t) to { onTipo(t) } }
        )
        // Categoría: "Todas las categorías" pasa null.
        MenuDeFiltro(
            texto = categoria?.name ?: "Categoría",
            activo = categoria != null,
            opciones = listOf("Todas las categorías" to { onCategoria(null) }) + opcionesCategoria
        )
        // Cuenta: solo se muestra con más de una.
        if (cuentas.size > 1) {
            // Falls back to "Cuenta" when no account is chosen or the chosen id is not in the
            // list.
            val nombreCuenta = cuentas.firstOrNull { it.id == cuenta }?.name ?: "Cuenta"
            MenuDeFiltro(
                texto = nombreCuenta,
                activo = cuenta != null,
                opciones = listOf("Todas las cuentas" to { onCuenta(null) }) +
                    cuentas.map { a -> a.name to { onCuenta(a.id) } }
            )
        }
    }
}

// ─── Tarjetas de la pestaña Inicio ───────────────

@Composable
internal fun CobrosPorConfirmarCard(
    pendientes: List<CobrosPorConfirmar.Pendiente>,
    onSeCobro: (CobrosPorConfirmar.Pendiente) -> Unit,
    onOtroMonto: (CobrosPorConfirmar.Pendiente) -> Unit,
    onNoSeCobro: (CobrosPorConfirmar.Pendiente) -> Unit,
) {
    // Formats dates as day plus abbreviated month in the Spanish locale; the formatter is rebuilt
    // on each recomposition.
    val fmt = java.time.format.DateTimeFormatter
        .ofPattern("d MMM", java.util.Locale("es"))
    MoneyLogFormCard(modifier = Modifier.padding(horizontal = 12.dp), 16.dp) {
        Text("Cobros por confirmar", style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
        Text(
            "Ya pasó su día y no se anotó. No se descuentan hasta que confirmes.",
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
        pendientes.forEach { p ->
            Spacer(Modifier.height(10.dp))
            // One heading per pending charge: trimmed name, signed amount and due date.
            Text(
                text = "${p.recurrente.name.trim()} · ${MoneyFormat.signed(p.monto)} · ${p.fecha.format(fmt)}",
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Los recurrentes de monto variable no se pueden confirmar con el monto guardado
                if (!p.recurrente.isVariable) {
                    // Hidden for variable-amount items. For those the next button reads "Confirmar
                    // cobro" and still calls onOtroMonto, so a variable charge is only confirmed
                    // with an amount entered by the user.
                    TextButton(onClick = { onSeCobro(p) }) { Text("Se cobró") }
                }
                TextButton(onClick = { onOtroMonto(p) }) {
                    Text(if (p.recurrente.isVariable) "Confirmar cobro" else "Otro monto")
                }
                // Offered for every pending charge, whether its amount is fixed or variable.
                TextButton(onClick = { onNoSeCobro(p) }) { Text("No se cobró") }
            }
        }
    }
}
