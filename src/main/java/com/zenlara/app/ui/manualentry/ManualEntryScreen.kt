/*
 * Builds one screen for recording a movement by hand: a payment, an income, or a debt payment
 * handed off to PagarDeudaForm. Categories and accounts load once from the repositories, or from
 * cached snapshots if that fails, and fill two dropdowns whose choices sit in remembered state
 * with the amount, date, description and fuel price. Saving checks the amount and the account,
 * writes through ExpenseRepository.manualEntry and, only after that succeeds, resolves the pending
 * charge through CobrosPorConfirmar if the screen was opened for one, then calls onSaved. The date
 * picker and the quick-add dialogs for categories and accounts write straight back into the same
 * state.
 */
package com.zenlara.app.ui.manualentry

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlara.app.accounts.PlanDeTarjeta
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.local.SnapshotCache
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.notifications.parser.TransactionType
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.components.QuickAddAccountDialog
import com.zenlara.app.ui.components.SelectorDeFecha
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.savings.PagarDeudaForm
import com.zenlara.app.ui.settings.QuickAddCategoryDialog
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Alta manual de un movimiento: pago, recibido o pago de deuda.
 */
@Composable
fun ManualEntryScreen(
    userId: String,
    onDone: () -> Unit,
    initialDate: LocalDate = LocalDate.now(),
    /**
     * Nombre de la cuenta a preseleccionar. `null` deja que, al cargar las
     * cuentas, se elija la primaria (o la única si hay una sola).
     */
    initialAccountName: String? = null,
    /**
     * Cobro pendiente a registrar. Si viene, el formulario arranca con los
     * datos del recurrente (nombre, categoría, cuenta y la fecha del ciclo).
     * null mantiene el alta manual de siempre.
     */
    initialPendiente: CobrosPorConfirmar.Pendiente? = null,
) {
    val onSaved = onDone
    val cobroDe = initialPendiente
    val context = LocalContext.current
    val strings = LocalStrings.current
    // Built once per composition and shared by the plan anchor lookup and by the save action.
    val expenseRepo = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val categoryRepo = remember { CategoryRepository() }
    val accountRepo = remember { AccountRepository() }
    val scope = rememberCoroutineScope()

    // Deuda es un segmento más del mismo formulario.
    var modoDeuda by remember { mutableStateOf(false) }
    // Monto como texto de dígitos; MoneyLogAmountFormat lo convierte a Double.
    var amountDigits by remember { mutableStateOf("") }
    // True for a payment and false for an income. The segment handler also sets it to false when
    // "deuda" is picked, because it compares the chosen key with "pago".
    var isExpense by remember { mutableStateOf(true) }
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Si viene un cobro pendiente, se siembra con la categoría del recurrente.
    var selectedCategoryId by remember { mutableStateOf(cobroDe?.recurrente?.categoryId) }
    // Precio por litro para calcular la cantidad de combustible. Solo se usa
    // si la categoría seleccionada es de combustible. Se guarda como string
    // temporal y se convierte a Double al momento de guardar el gasto.
    var pricePerLiterText by remember { mutableStateOf("") }
    // Opens the category dropdown only. The account dropdown has its own flag, so one menu never
    // opens the other.
    var menuExpanded by remember { mutableStateOf(false) }
    // Crear una categoría al vuelo desde el mismo alta del gasto, con el mismo
    // diálogo que usa Configuración (QuickAddCategoryDialog).
    var showQuickAddCategory by remember { mutableStateOf(false) }
    var accounts by remember { mutableStateOf<List<Account>>(emptyList()) }
    // Si viene un cobro pendiente, la cuenta del recurrente; si no, la inicial.
    var selectedAccountId by remember { mutableStateOf(cobroDe?.recurrente?.accountId) }
    var accountMenuExpanded by remember { mutableStateOf(false) }
    // Crear una cuenta al vuelo desde el mismo alta del gasto.
    var creandoCuenta by remember { mutableStateOf(false) }
    // Shown twice: as a toast through ToastOnError and as inline text above the save button. The
    // load fallback, the save validation and save failures all set it.
    var error by remember { mutableStateOf<String?>(null) }
    // True while a save is running, so a second tap does not start another one.
    var guardando by remember { mutableStateOf(false) }
    ToastOnError(error)
    // "Cobro por confirmar" ya trae su fecha (el día del ciclo); se respeta en
    // vez de caer a la fecha inicial, para que el gasto quede en el mes correcto.
    var selectedDate by remember { mutableStateOf(cobroDe?.fecha ?: initialDate) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Starts with the trimmed recurring name when a pending charge is given, otherwise empty. A
    // blank value is saved as null.
    var description by remember { mutableStateOf(cobroDe?.recurrente?.name?.trim().orEmpty()) }

    // Carga categorías y cuentas; si falla, cae al snapshot del cache.
    LaunchedEffect(Unit) {
        // Both loads share one try. If accounts fail after categories succeeded, the catch
        // replaces both lists with their snapshots.
        try {
            categories = categoryRepo.getAll(userId)
            accounts = accountRepo.getAllVisible()
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen during the load cancels it without falling into
            // the cache path or setting an error.
            throw e
        } catch (e: Exception) {
            Log.w("MoneyLog", "Categorias y cuentas desde el cache", LogSafe.of(e))
            // orEmpty turns a missing snapshot into an empty list, so the dropdowns render with no
            // items instead of failing.
            categories = SnapshotCache.read<List<Category>>(
                context, userId, "categories", ListSerializer(Category.serializer())
            ).orEmpty()
            accounts = SnapshotCache.read<List<Account>>(
                context, userId, "accounts", ListSerializer(Account.serializer())
            ).orEmpty()
            // Partial data counts as loaded. The message appears only when both snapshots are
            // empty.
            if (categories.isEmpty() && accounts.isEmpty()) {
                error = "No se pudieron cargar las categorías."
            }
        }
        // Si ya hay una cuenta elegida, no la sobreescribimos.
        if (selectedAccountId == null) {
            // Runs after either path, so cached accounts also get a default. Example: accounts A
            // (primary) and B give A; a single non-primary account C gives C; two non-primary
            // accounts give null, and saving then asks the user to choose one.
            selectedAccountId = accounts.firstOrNull { it.name == initialAccountName }?.id
                ?: accounts.firstOrNull { it.isPrimary }?.id
                ?: accounts.singleOrNull()?.id
        }
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        MoneyLogFormCard {
            // In debt mode the amount field is hidden, but amountDigits keeps its text because its
            // state is remembered outside this branch.
            if (!modoDeuda) {
                // Etiqueta en mayúsculas y monto grande, ambos en azul Deep.
                Text(
                    text = strings.amountLabel.uppercase(),
                    modifier = Modifier.fillMaxWidth(),
                    color = MoneyLogPrimaryDeep,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                MoneyLogAmountField(
                    value = amountDigits,
                    onValueChange = { amountDigits = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = strings.manualAmountPlaceholder,
                    hint = "Con centavos exactos: 7.99, no 8.",
                    textStyle = TextStyle(
                        color = MoneyLogPrimaryDeep,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    ),
                )
                Spacer(Modifier.height(16.dp))
            }

            // Segmento de tipo; lo de abajo cambia según el tipo elegido.
            val tiposEntrada = listOf(
                "pago" to strings.manualPaymentType,
                "recibido" to strings.manualReceivedType,
                "deuda" to "Deuda",
            )
            // The selected key is derived with debt checked first, because debt mode leaves
            // isExpense false and would otherwise show as "recibido".
            MoneyLogSegmentedControl(
                options = tiposEntrada,
                selected = when {
                    modoDeuda -> "deuda"
                    isExpense -> "pago"
                    else      -> "recibido"
                },
                onSelect = { tipo ->
                    modoDeuda = tipo == "deuda"
                    isExpense = tipo == "pago"
                },
            )
            Spacer(Modifier.height(16.dp))

            // The rest of the manual form shows only outside debt mode. The else branch renders
            // the debt form instead.
            if (!modoDeuda) {
                // Fecha con etiqueta "Hoy" si la fecha es hoy.
                val todayLabel = if (selectedDate == LocalDate.now()) "Hoy" else selectedDate.toString()
                MoneyLogChipButton(
                    text = todayLabel,
                    onClick = { showDatePicker = true },
                )
                Spacer(Modifier.height(8.dp))

                // Selector de categoría.
                Box(contentAlignment = Alignment.TopStart) {
                    // Looked up by id. If the selected id is not in the loaded list, the chip
                    // shows the default label, but the id is still kept and saved.
                    val selectedCat = categories.firstOrNull { it.id == selectedCategoryId }
                    val label = selectedCat?.name ?: strings.manualCategoryDefault
                    MoneyLogChipButton(
                        text = label,
                        onClick = { menuExpanded = true },
                    )
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // Picking a non-fuel category clears the price text, so a price typed for
                        // an earlier fuel category is not saved with this one.
                        categories.forEach { cat ->
                            DropdownMenuItem(
                                text = { Text(cat.name) },
                                onClick = {
                                    selectedCategoryId = cat.id
                                    if (!cat.isFuel) pricePerLiterText = ""
                                    menuExpanded = false
                                },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text("+ Nueva categoría") },
                            onClick = { menuExpanded = false; showQuickAddCategory = true },
                        )
                    }
                }
                if (showQuickAddCategory) {
                    // onCreated appends the new category and selects it. Closing the dialog is
                    // left to its onDismiss callback.
                    QuickAddCategoryDialog(
                        userId = userId,
                        onDismiss = { showQuickAddCategory = false },
                        onCreated = { created ->
                            // Disponible ya en este menú (no hace falta recargar) y
                            // seleccionada: el usuario sigue con su gasto, sin vueltas.
                            categories = categories + created
                            selectedCategoryId = created.id
                        },
                    )
                }

                // Si la categoría seleccionada es de combustible, mostrar el
                // campo de precio por litro.
                if (isExpense) {
                    // The price-per-liter field appears only for an expense whose selected
                    // category has isFuel set.
                    val selectedCat = categories.firstOrNull { it.id == selectedCategoryId }
                    if (selectedCat?.isFuel == true) {
                        // The TextFieldValue is rebuilt from the plain string on every
                        // recomposition, with the cursor placed at the end of the text. Only the
                        // text goes back into state.
                        OutlinedTextField(
                            value = TextFieldValue(pricePerLiterText, TextRange(pricePerLiterText.length)),
                            onValueChange = { pricePerLiterText = it.text },
                            label = { Text(LocalStrings.current.manualPricePerLiterLabel) },
                            placeholder = { Text(LocalStrings.current.manualPricePerLiterHint) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                    }
                }

                // Selector de cuenta (afecta el saldo de QUÉ cuenta).
                val selectedAccount = accounts.firstOrNull { it.id == selectedAccountId }
                // Anclaje del plan de la TC seleccionada. Se recalcula al cambiar
                // de cuenta; sin anclaje no se muestra el aviso.
                var planDeTarjeta by remember { mutableStateOf<Double?>(null) }
                // Keyed on the account id, so the lookup runs again when the account changes. A
                // failure gives null, which hides the plan notice. Because planDeTarjeta is
                // remembered inside this branch, it is discarded in debt mode and reloaded on
                // return.
                LaunchedEffect(selectedAccount?.id) {
                    planDeTarjeta = selectedAccount?.let { cuenta ->
                        try {
                            expenseRepo.anclajePlan(cuenta)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Box(contentAlignment = Alignment.TopStart) {
                    // Falls back to the generic picker label while no account is selected or the
                    // selected id has no match.
                    val label = selectedAccount?.name ?: strings.accountPickerButton
                    MoneyLogChipButton(
                        text = label,
                        onClick = { accountMenuExpanded = true },
                    )
                    DropdownMenu(
                        expanded = accountMenuExpanded,
                        onDismissRequest = { accountMenuExpanded = false },
                    ) {
                        // Only changes the selection here. The plan anchor is refreshed by the
                        // effect keyed on the account id.
                        accounts.forEach { cuenta ->
                            DropdownMenuItem(
                                text = { Text(cuenta.name) },
                                onClick = {
                                    selectedAccountId = cuenta.id
                                    accountMenuExpanded = false
                                },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text("+ Nueva cuenta") },
                            onClick = { accountMenuExpanded = false; creandoCuenta = true },
                        )
                    }
                }
                // Saldo corriente de la tarjeta elegida (solo cuentas de crédito).
                val saldoTarjeta = remember { mutableStateOf<Double?>(null) }
                LaunchedEffect(selectedAccount?.id) {
                    with(CardBalanceLoader(selectedAccount, expenseRepo, saldoTarjeta)) { loadCardBalance() }
                }
                saldoTarjeta.value?.let { Text("Saldo de la tarjeta: ${MoneyFormat.full(it)}", style = MaterialTheme.typography.bodySmall) }
                if (creandoCuenta) {
                    // Unlike the category dialog, this onCreated closes the dialog itself before
                    // appending and selecting the new account.
                    QuickAddAccountDialog(
                        userId = userId,
                        onDismiss = { creandoCuenta = false },
                        onCreated = { created ->
                            creandoCuenta = false
                            accounts = accounts + created
                            selectedAccountId = created.id
                        },
                    )
                }
                // Aviso informativo del plan de la TC: nunca bloquea.
                val montoAviso = MoneyLogAmountFormat.toDoubleOrNull(amountDigits)
                // Copied to a local val so the delegated state can be smart-cast to non-null in
                // the checks below.
                val anclaje = planDeTarjeta
                // The notice needs an expense, a selected account, a loaded anchor and a parsed
                // amount above zero. An empty or zero amount shows nothing.
                if (isExpense && selectedAccount != null && anclaje != null && montoAviso != null && montoAviso > 0.0) {
                    // The plan is built from the account and its anchor, then checked against the
                    // typed amount and the account's planMonthlyPayment. A null result means there
                    // is nothing to show. The notice never blocks the save.
                    val avisoPlan = PlanDeTarjeta.aviso(
                        PlanDeTarjeta.de(selectedAccount, anclaje),
                        montoAviso, selectedAccount.planMonthlyPayment,
                    )
                    if (avisoPlan != null) {
                        Text(
                            text = avisoPlan,
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            color = Color(0xFF8C5000),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))

                // Descripción
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text(strings.descriptionLabel) },
                    placeholder = { Text(strings.descriptionPlaceholder) },
                    modifier = Modifier.fillMaxWidth(),
                )

                // The same message the toast shows, repeated inline so it stays visible near the
                // button.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it)
                }

                Spacer(Modifier.height(16.dp))

                MoneyLogPrimaryButton(
                    text = strings.saveButton,
                    onClick = {
                        val amountParsed = MoneyLogAmountFormat.toDoubleOrNull(amountDigits)
                        when {
                            // The amount is checked before the account, so only the first problem
                            // found is reported. Example: an empty amount with no account reports
                            // only the amount.
                            amountParsed == null || amountParsed <= 0.0 ->
                                error = "Indica un monto válido"
                            selectedAccountId == null ->
                                error = "Selecciona una cuenta"
                            guardando -> Unit
                            else -> scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                guardando = true
                                try {
                                    // Si el user metió un precio por litro, derivamos
                                    // la cantidad en litros. amount === pricePerLiter * quantity.
                                    val pricePerLiterParsed = pricePerLiterText.toDoubleOrNull()
                                    // Quantity is derived only for a positive parsed price.
                                    // Example: an amount of 50.00 at 20 per liter gives 2.5
                                    // liters; a blank or unparseable price sends both
                                    // pricePerLiter and quantity as null.
                                    val quantity = if (pricePerLiterParsed != null && pricePerLiterParsed > 0) {
                                        amountParsed / pricePerLiterParsed
                                    } else null
                                    // Runs inside the coroutine. An exception here skips both the
                                    // charge resolution and onSaved and goes to the catch below.
                                    expenseRepo.saveManual(
                                        userId = userId,
                                        amount = amountParsed,
                                        merchant = description.ifBlank { null },
                                        occurredAt = EntryTimestamps.forDate(selectedDate, isExpense),
                                        categoryId = selectedCategoryId,
                                        accountId = selectedAccountId,
                                        type = if (isExpense) TransactionType.EXPENSE else TransactionType.INCOME,
                                        pricePerLiter = pricePerLiterParsed,
                                        recurringExpenseId = cobroDe?.recurrente?.id,
                                        quantity = quantity,
                                    )
                                    // Registrado desde un cobro pendiente: con el gasto
                                    // ya guardado se cierra el ciclo del recurrente.
                                    if (cobroDe != null) {
                                        // Called only after the expense is stored. It confirms the
                                        // cycle with the amount that was actually entered, the
                                        // edited description if not blank, and the chosen category
                                        // or, without one, the recurring's own category. If this
                                        // call throws, the expense remains saved but onSaved is
                                        // not called and the error is shown.
                                        CobrosPorConfirmar.resolver(
                                            context = context,
                                            r = cobroDe.recurrente,
                                            fecha = cobroDe.fecha,
                                            accion = CobrosPorConfirmar.Accion.Confirmar(
                                                monto = amountParsed,
                                                nombreOverride = description.ifBlank { null },
                                                categoriaOverride = selectedCategoryId ?: cobroDe.recurrente.categoryId,
                                            ),
                                        )
                                    }
                                    // Reached only when the save and any charge resolution both
                                    // succeeded.
                                    onSaved()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    // The exception passes through LogSafe.of before reaching the
                                    // log, and the user sees only a generic message.
                                    Log.w("MoneyLog", "No se pudo guardar el movimiento", LogSafe.of(e))
                                    error = "No se pudo guardar el movimiento."
                                } finally {
                                    guardando = false
                                }
                            }
                        }
                    },
                )
            } else {
                // The debt form gets its own amount and fields. Only userId and the save callback
                // come from this screen.
                PagarDeudaForm(userId = userId, onSaved = { onSaved() })
            }
        }

        if (showDatePicker) {
            // The picker works with epoch milliseconds, so the selected day is passed as midnight
            // UTC.
            val state = rememberDatePickerState(
                initialSelectedDateMillis = selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            )
            DatePickerDialog(
                onDismissRequest = { showDatePicker = false },
                confirmButton = {
                    TextButton(onClick = {
                        state.selectedDateMillis?.let {
                            // Converting back in UTC returns the same calendar day whatever the
                            // device time zone is. If no day is selected, the current date stays.
                            selectedDate = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                        }
                        showDatePicker = false
                    }) { Text(strings.okButton) }
                },
                dismissButton = {
                    TextButton(onClick = { showDatePicker = false }) { Text(strings.cancelButton) }
                },
            ) { SelectorDeFecha(state = state) }
        }
    }
}
