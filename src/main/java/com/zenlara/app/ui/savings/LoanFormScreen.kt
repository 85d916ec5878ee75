/*
 * Builds the form that creates a new loan or edits an existing one, seeding every field from the
 * given loan or from blanks. On entry it loads the user's accounts and recurring expenses, and
 * when editing it loads the latest recorded balance. On every recomposition it recomputes the
 * payment breakdown from the balance, payment, remaining payments and rate, and shows it under the
 * rate field. The payroll switch picks which fields appear: a per-payday amount and a December
 * option, or pickers for the paying account and a linked recurring expense. Saving hands the raw
 * state holders to saveLoanForm, and NuevoRecurrenteDialog creates a recurring expense through
 * crearRecurrente without leaving the form.
 */
package com.zenlara.app.ui.savings

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.loans.DesgloseDeCuota
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogDayPicker
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.components.QuickAddAccountDialog
import com.zenlara.app.ui.components.ToastOnError

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Formulario para crear o editar un préstamo. */
@Composable
fun LoanFormScreen(userId: String, loan: Loan?, onSaved: () -> Unit) {
    // Strings are read once per composition and captured by the effects and callbacks below,
    // including the load-error message.
    val strings = LocalStrings.current
    // The repositories are remembered so that recompositions reuse the same instances instead of
    // building new ones each frame.
    val repository = remember { LoanRepository() }
    val accountRepo = remember { AccountRepository() }
    val recurringRepo = remember { RecurringExpenseRepository() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Each field keeps its MutableState holder as well as a delegate because saveLoanForm receives
    // the holders themselves, so it can read the current text and write back values such as the
    // error and saving flag.
    val nombreState = remember { mutableStateOf(loan?.name ?: "") }
    var nombre by nombreState
    val prestamistaState = remember { mutableStateOf(loan?.lender ?: "") }
    var prestamista by prestamistaState
    val tasaState = remember { mutableStateOf(loan?.annualRate?.toString() ?: "") }
    var tasa by tasaState
    val plazoState = remember { mutableStateOf(loan?.termMonths?.toString() ?: "") }
    var plazo by plazoState
    // Amounts are held as the digit text the amount fields edit and are turned back into numbers
    // with aMonto; a new loan starts with an empty string.
    val montoOriginalState = remember { mutableStateOf(loan?.originalAmount?.let(MoneyLogAmountFormat::digitsFor) ?: "") }
    var montoOriginal by montoOriginalState
    val cuotaState = remember { mutableStateOf(loan?.paymentAmount?.let(MoneyLogAmountFormat::digitsFor) ?: "") }
    var cuota by cuotaState
    val letraState = remember { mutableStateOf(loan?.paymentToLoanOverride?.let(MoneyLogAmountFormat::digitsFor) ?: "") }
    var letra by letraState
    // Account and recurring-expense ids stay nullable: null means nothing is picked and the chips
    // show their generic labels.
    val accountIdState = remember { mutableStateOf(loan?.accountId) }
    var accountId by accountIdState
    val recurringExpenseIdState = remember { mutableStateOf(loan?.recurringExpenseId) }
    var recurringExpenseId by recurringExpenseIdState
    val descuentoDePlanillaState = remember { mutableStateOf(loan?.payrollDeducted ?: false) }
    var descuentoDePlanilla by descuentoDePlanillaState
    val saldoHoyState = remember { mutableStateOf("") }
    var saldoHoy by saldoHoyState
    // Cuántos pagos te quedan.
    val faltanState = remember { mutableStateOf(loan?.remainingPayments?.toString() ?: "") }
    var faltan by faltanState
    // Muestra los campos avanzados (monto original, plazo y letra).
    var avanzado by remember { mutableStateOf(false) }

    // Al editar, el último saldo registrado sirve para el desglose cuando aún no hay "saldo de hoy".
    var ultimoSaldo by remember { mutableStateOf<Double?>(null) }
    // Keyed on the loan id, so it reruns only when a different loan is shown; a new loan returns
    // at once and leaves ultimoSaldo null.
    LaunchedEffect(loan?.id) {
        val id = loan?.id ?: return@LaunchedEffect
        ultimoSaldo = try {
            // Takes the balance with the latest asOf; an empty history gives null, and any failure
            // in the catch below also gives null, so the breakdown just waits for a typed balance.
            repository.getBalances(id).maxByOrNull { it.asOf }?.balance
        } catch (e: Exception) {
            null
        }
    }

    val porPagoState = remember { mutableStateOf(loan?.payrollPerPayday?.let(MoneyLogAmountFormat::digitsFor) ?: "") }
    var porPago by porPagoState
    // A new loan starts with December skipped; an existing loan keeps its stored choice.
    val sinDiciembreState = remember { mutableStateOf(loan?.skipDecember ?: true) }
    var sinDiciembre by sinDiciembreState
    var accounts by remember { mutableStateOf<List<Account>>(emptyList()) }
    // Gastos recurrentes que se pueden ligar a la cuota.
    var recurringExpenses by remember { mutableStateOf<List<RecurringExpense>>(emptyList()) }
    // While true the save button is disabled, which keeps a second tap from launching another
    // save.
    val guardandoState = remember { mutableStateOf(false) }
    var guardando by guardandoState
    var creandoRecurrente by remember { mutableStateOf(false) }
    // Mensaje de error que se muestra como aviso.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Shows whatever message is in error, whether it was set here or by the save and create
    // helpers through their setters.
    ToastOnError(error)

    // Runs again only when userId changes; cancellation is rethrown so that leaving the screen is
    // not reported as a load failure.
    LaunchedEffect(userId) {
        // On failure the fields stay empty and unselectable; tell the user instead of failing silently.
        try {
            // The loads run in order, so if the recurring expenses fail after the accounts load,
            // the accounts stay filled and only the error is shown.
            accounts = accountRepo.getAllVisible()
            recurringExpenses = recurringRepo.getAllVisible()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar cuentas/recurrentes", LogSafe.of(e)); error = strings.loans.formOptionsLoadError
        }
    }

    /** Dígitos en centavos ("425075") -> 4250.75. Vacío o inválido -> null. */
    fun aMonto(s: String): Double? {
        if (s.isEmpty()) return null
        // Digits are read as whole cents, so "1999" gives 19.99, while "12a" fails toLongOrNull
        // and gives null just like an empty string.
        return s.toLongOrNull()?.let { it / 100.0 }
    }

    // El saldo de hoy manda; si está vacío se usa el último saldo registrado.
    val desglose = DesgloseDeCuota.de(
        aMonto(saldoHoy) ?: ultimoSaldo,
        aMonto(cuota),
        faltan.toIntOrNull(),
        tasa.toDoubleOrNull(),
    )

    // The column scrolls as a whole, since the payroll text and the advanced fields can make it
    // taller than the screen.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MoneyLogFormCard {
            OutlinedTextField(
                value = nombre,
                onValueChange = { nombre = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(strings.loans.nameLabel) },
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = prestamista,
                onValueChange = { prestamista = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(strings.loans.lenderLabel) },
            )
            Spacer(Modifier.height(12.dp))

            // The typed balance takes priority over ultimoSaldo in the breakdown, but it starts
            // empty even when editing.
            MoneyLogAmountField(saldoHoy, { saldoHoy = it }, label = "Saldo de hoy", hint = "Si tu banco muestra dos saldos, pon el más alto (con intereses): es lo que pagarías hoy para cancelarlo.")
            Spacer(Modifier.height(12.dp))
            MoneyLogAmountField(cuota, { cuota = it }, label = strings.loans.paymentLabel)
            Spacer(Modifier.height(12.dp))
            // The number keyboard does not stop other characters from being pasted in; anything
            // toIntOrNull rejects reaches the breakdown as null.
            OutlinedTextField(
                value = faltan,
                onValueChange = { faltan = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("¿Cuántos pagos te faltan?") },
                supportingText = { Text("La fecha del último pago se calcula sola.") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(
                value = tasa,
                onValueChange = { tasa = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(strings.loans.rateLabel) },
                supportingText = { Text("Tasa de interés anual, en %.") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )

            // Cuánto de la cuota abona a la deuda y cuánto es seguro y cargos.
            if (desglose != null) {
                // Fifty cents or more is shown as insurance and fees, the same threshold the save
                // uses; smaller leftovers from rounding read as the whole payment going to the
                // debt.
                val texto = if (desglose.seguroYCargos >= 0.5) {
                    "De tu cuota de " + MoneyFormat.signed(aMonto(cuota) ?: 0.0) + ", unos " +
                        MoneyFormat.signed(desglose.letra) + " abonan a la deuda y " +
                        MoneyFormat.signed(desglose.seguroYCargos) + " son seguro y cargos."
                } else {
                    "Toda tu cuota abona a la deuda."
                }
                // The line only appears when DesgloseDeCuota.de returns a value; otherwise nothing
                // is drawn between the rate and the toggle.
                Text(texto, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(8.dp))

            // This only flips visibility; the advanced values live in state above, so hiding them
            // keeps what was typed and still sends it on save.
            TextButton(onClick = { avanzado = !avanzado }) {
                Text(if (avanzado) "▾ Ocultar opciones avanzadas" else "▸ Opciones avanzadas de fábrica")
            }
            if (avanzado) {
                // Original amount, term and the part of the payment that goes to the loan are
                // edited here only; the breakdown above does not read them.
                MoneyLogAmountField(montoOriginal, { montoOriginal = it }, label = strings.loans.originalAmountLabel)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = plazo,
                    onValueChange = { plazo = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.loans.termLabel) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Spacer(Modifier.height(12.dp))
                MoneyLogAmountField(letra, { letra = it }, label = strings.loans.paymentToLoanLabel, hint = strings.loans.paymentToLoanHint)
                Spacer(Modifier.height(12.dp))
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Turning payroll on hides the account and recurring pickers but does not clear
                // accountId or recurringExpenseId.
                Switch(checked = descuentoDePlanilla, onCheckedChange = { descuentoDePlanilla = it })
                Text("Me lo descuentan del salario", modifier = Modifier.padding(start = 8.dp))
            }

            // Descuento por planilla: monto por día de pago y si se salta diciembre.
            if (descuentoDePlanilla) {
                Text(
                    "Tu salario ya te llega con la cuota rebajada, así que no la resto de tu mes. Con lo que te descuentan por pago, el saldo baja solo cada día de pago.",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                // Per-payday amount in cents digits; its holder is passed to saveLoanForm like the
                // other fields.
                MoneyLogAmountField(porPago, { porPago = it }, label = "¿Cuánto te descuentan por pago?")
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Shown and editable only while payroll deduction is on; its value is kept
                    // when payroll is turned off.
                    Switch(checked = sinDiciembre, onCheckedChange = { sinDiciembre = it })
                    Text("No me lo descuentan en diciembre", modifier = Modifier.padding(start = 8.dp))
                }
                Text(
                    "Por ley (Ley 64 de 1961) los préstamos personales por planilla no se descuentan en diciembre y la cuota se corre un mes. La hipoteca sí se descuenta.",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Sin planilla: la cuenta de la que sale y el gasto recurrente ligado.
            if (!descuentoDePlanilla) {
                Spacer(Modifier.height(12.dp))
                // Remembered inside the conditional, so the menu and the new-account flag are
                // dropped and reset to closed when payroll is turned on.
                var accountMenuOpen by remember { mutableStateOf(false) }
                var creandoCuenta by remember { mutableStateOf(false) }
                Box {
                    // If the selected id is not in the loaded list, for example before the load
                    // finishes, the chip falls back to the generic account label.
                    val accountLabel = accounts.find { it.id == accountId }?.name?.let { String.format(strings.loans.accountPicked, it) } ?: strings.loans.accountLabel
                    MoneyLogChipButton(accountLabel, { accountMenuOpen = true })
                    DropdownMenu(expanded = accountMenuOpen, onDismissRequest = { accountMenuOpen = false }) {
                        accounts.forEach { acct ->
                            DropdownMenuItem(text = { Text(acct.name) }, onClick = { accountId = acct.id; accountMenuOpen = false })
                        }
                        // The new-account entry always comes last, after every loaded account, and
                        // closes the menu before the dialog opens.
                        DropdownMenuItem(text = { Text(strings.loans.newAccount) }, onClick = { accountMenuOpen = false; creandoCuenta = true })
                    }
                }
                if (creandoCuenta) {
                    // The first lambda only closes the dialog; the trailing one receives the
                    // created account.
                    QuickAddAccountDialog(userId, { creandoCuenta = false }) { nueva ->
                        creandoCuenta = false
                        // The new account is appended locally and selected at once, without
                        // reloading from the repository.
                        accounts = accounts + nueva
                        accountId = nueva.id
                    }
                }
                Spacer(Modifier.height(12.dp))
                var recurringMenuOpen by remember { mutableStateOf(false) }
                Box {
                    // Same fallback as the account chip: an unmatched or null id shows the generic
                    // recurring label.
                    val recurringLabel = recurringExpenses.find { it.id == recurringExpenseId }?.name?.let { String.format(strings.loans.recurringPicked, it) } ?: strings.loans.recurringLabel
                    MoneyLogChipButton(recurringLabel, { recurringMenuOpen = true })
                    DropdownMenu(expanded = recurringMenuOpen, onDismissRequest = { recurringMenuOpen = false }) {
                        recurringExpenses.forEach { rec ->
                            DropdownMenuItem(text = { Text(rec.name) }, onClick = { recurringExpenseId = rec.id; recurringMenuOpen = false })
                        }
                        // Opens the creation dialog; creandoRecurrente is kept outside this block,
                        // so its state survives changes to the payroll switch.
                        DropdownMenuItem(text = { Text(strings.loans.newRecurring) }, onClick = { recurringMenuOpen = false; creandoRecurrente = true })
                    }
                }
                // Se pre-llena con el nombre y la cuota del préstamo.
                if (creandoRecurrente) {
                    // The name is trimmed before it seeds the dialog, so spaces at either end are
                    // not copied into it.
                    val nombrePrestamo = nombre.trim()
                    // The dialog receives the payment digits as they are; it parses them itself
                    // with the same cents rule as aMonto.
                    NuevoRecurrenteDialog(
                        nombreInicial = nombrePrestamo,
                        montoInicial = cuota,
                        onDismiss = { creandoRecurrente = false },
                        onCrear = { n, monto, dia, especial ->
                            crearRecurrente(
                                scope = scope, recurringRepo = recurringRepo, userId = userId, context = context,
                                setAccountId = { accountId = it }, setRecurringExpenses = { recurringExpenses = it },
                                setRecurringExpenseId = { recurringExpenseId = it },
                                setCreandoRecurrente = { creandoRecurrente = it }, setError = { error = it },
                                n = n, monto = monto, dia = dia, especial = especial,
                            )
                        },
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Enabled only for a non-blank name while no save is running, so a save can start with
        // every other field empty.
        MoneyLogPrimaryButton(
            text = strings.saveButton,
            onClick = {
                guardando = true
                scope.launch {
                    // The breakdown passed here is the one computed in this composition, along
                    // with every state holder, so the save uses exactly the values shown on
                    // screen.
                    saveLoanForm(
                        loan, userId, desglose, repository, context, onSaved, strings,
                        nombreState, prestamistaState, descuentoDePlanillaState, accountIdState, recurringExpenseIdState,
                        porPagoState, sinDiciembreState, montoOriginalState, tasaState, plazoState, cuotaState, letraState, faltanState, saldoHoyState,
                        errorState, guardandoState,
                    )
                }
            },
            enabled = nombre.isNotBlank() && !guardando,
        )
    }
}

/** Diálogo para crear un gasto recurrente sin salir del préstamo, pre-llenado con nombre y monto. */
@Composable
private fun NuevoRecurrenteDialog(
    nombreInicial: String,
    montoInicial: String,
    onDismiss: () -> Unit,
    onCrear: (String, Double?, Int?, String?) -> Unit,
) {
    // The dialog copies its initial name and amount once when it opens, so edits to the loan form
    // while it is open do not reach it.
    var n by remember { mutableStateOf(nombreInicial) }
    var monto by remember { mutableStateOf(montoInicial) }
    var dia by remember { mutableStateOf<Int?>(null) }
    var especial by remember { mutableStateOf<String?>(null) }
    // Uses the same cents parsing as aMonto: "150000" gives 1500.0, while empty or non-numeric
    // text gives null and keeps Crear disabled.
    val montoNum = monto.takeIf { it.isNotEmpty() }?.toLongOrNull()?.let { it / 100.0 }
    // Con un día especial el día fijo no aplica.
    val diaOk = if (especial != null) 31 else dia
    // Dismissing by tapping outside and pressing Cancelar both call onDismiss, so neither creates
    // anything.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nuevo gasto recurrente") },
        text = {
            Column {
                OutlinedTextField(value = n, onValueChange = { n = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nombre") })
                Spacer(Modifier.height(8.dp))
                MoneyLogAmountField(monto, { monto = it }, label = "Monto")
                Spacer(Modifier.height(8.dp))
                // The null key stands for a fixed day; the other keys are the literal strings
                // passed on through especial.
                MoneyLogSegmentedControl(
                    listOf<Pair<String?, String>>(null to "Día fijo", "last_business_day" to "Último hábil", "first_business_day" to "Primer hábil"),
                    especial,
                    { especial = it },
                )
                Spacer(Modifier.height(8.dp))
                // The day picker shows only for a fixed day; switching to a special day keeps the
                // picked dia in state but does not send it.
                if (especial == null) MoneyLogDayPicker("Día de cobro", dia, { dia = it })
                else Text("Se calcula solo cada mes (fines de semana y feriados incluidos).", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = { onCrear(n, montoNum, diaOk, especial) }, enabled = n.isNotBlank() && montoNum != null && montoNum > 0 && diaOk != null) { Text("Crear") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
