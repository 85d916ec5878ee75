/*
 * Edits the single advance vacation-pay entry for one day. A keyed effect loads any existing
 * entry, the payment schedule and the selectable accounts into remembered state holders. The user
 * sets an amount, how many paydays it covers (1 to 4) and a destination account, with a preview of
 * the skipped pay dates. Guardar hands those same holders to GuardarVacacionesAction, and Borrar
 * removes the entry through borrarExistente and undoes its balance effect.
 */
package com.zenlara.app.ui.home

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.zenlara.app.format.DateText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenlara.app.accounts.YaEnElSaldo
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.CoberturaDeVacaciones
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.components.QuickAddAccountDialog
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * All dialog state lives in remembered MutableState holders that are passed by reference to
 * CuentasMenuContent, GuardarVacacionesAction and borrarExistente, so those helpers read and write
 * the very values the UI shows.
 */
@Composable
fun VacacionesDialog(
    userId: String,
    date: LocalDate,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    val context = LocalContext.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Remembered so one repository instance serves the dialog for as long as it stays composed.
    val repo = remember { ExpenseRepository(DatabaseProvider.get(context)) }

    // Null means no vacation entry exists yet for this date, and that decides whether the Borrar
    // button is shown.
    val existente = remember { mutableStateOf<Expense?>(null) }
    val schedule = remember { mutableStateOf<PaymentSchedule?>(null) }
    val cuentas = remember { mutableStateOf<List<Account>>(emptyList()) }
    val cuentaId = remember { mutableStateOf<String?>(null) }
    val digitos = remember { mutableStateOf("") }
    // Starts at 1, the lowest option the segmented control offers, and is overwritten by the
    // stored value when an entry exists.
    val cubre = remember { mutableStateOf(1) }
    val menuCuenta = remember { mutableStateOf(false) }
    val creandoCuenta = remember { mutableStateOf(false) }
    // True while a save or delete is running, which disables Guardar and makes Borrar ignore
    // further taps.
    val guardando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on date, so a different date cancels the running load and starts a new one.
    LaunchedEffect(date) {
        try {
            val todos = repo.getAllForBalance(userId)
            // Takes the first balance entry with source "vacaciones" whose timestamp, converted to
            // the device time zone, falls on the given date, so the match depends on that zone.
            existente.value = todos.firstOrNull {
                it.source == "vacaciones" && Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() == date
            }
            existente.value?.let {
                digitos.value = MoneyLogAmountFormat.digitsFor(it.amount)
                // A stored entry without cubrePagos is shown as covering one payment.
                cubre.value = it.cubrePagos ?: 1
            }
            schedule.value = PaymentScheduleRepository().get(userId)
            val todasCuentas = AccountRepository().getAll(userId)
            // Credit accounts and grouped accounts are left out of the picker.
            cuentas.value = todasCuentas.filter { it.accountType != "credit" && it.groupId == null }
            // Preselection order is the existing entry's account, then the primary account among
            // all accounts, then the first selectable account. It stays null when all three are
            // missing.
            cuentaId.value = existente.value?.accountId ?: (todasCuentas.firstOrNull { it.isPrimary } ?: cuentas.value.firstOrNull())?.id
        } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
            // Cancellation is rethrown above so a cancelled load simply stops, while any other
            // failure is logged through LogSafe and shown as a message instead of crashing the
            // dialog.
            Log.e("MoneyLog", "No se pudo cargar vacaciones", LogSafe.of(e))
            error.value = "No se pudo cargar."
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Vacaciones") },
        text = {
            Column {
                Text(
                    "Si te pagaron las vacaciones por adelantado, anótalas aquí, aparte de tu salario. Los pagos que no te van a llegar salen como cubiertos y no te los pido.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                MoneyLogAmountField(
                    value = digitos.value,
                    onValueChange = { digitos.value = it },
                    contentDesc = "Monto de las vacaciones",
                )
                Spacer(Modifier.height(8.dp))
                Text("¿Cuántos pagos no te van a llegar?", style = MaterialTheme.typography.bodySmall)
                MoneyLogSegmentedControl(
                    options = listOf(1 to "1", 2 to "2", 3 to "3", 4 to "4"),
                    selected = cubre.value,
                    onSelect = { cubre.value = it },
                )
                // The preview appears only once the schedule has loaded and is recomputed whenever
                // cubre changes. For example, picking 3 lists up to three pay dates that
                // pagosCubiertos returns for this date.
                schedule.value?.let { s ->
                    val noLlegan = CoberturaDeVacaciones.pagosCubiertos(s, date, cubre.value)
                    if (noLlegan.isNotEmpty()) {
                        Text(
                            "No te llega: ${noLlegan.joinToString(", ") { DateText.of(it, strings.locale) }}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Box {
                    // Shows "elige cuenta" when nothing is selected or when the selected id is not
                    // in the filtered list.
                    val nombre = cuentas.value.firstOrNull { it.id == cuentaId.value }?.name ?: "elige cuenta"
                    MoneyLogChipButton("Entró a: $nombre", { menuCuenta.value = true })
                    DropdownMenu(
                        expanded = menuCuenta.value,
                        onDismissRequest = { menuCuenta.value = false },
                    ) {
                        CuentasMenuContent(cuentas, cuentaId, menuCuenta, creandoCuenta)
                    }
                }
                // A newly created account is appended to the list and selected at once, without
                // reloading from the repository.
                if (creandoCuenta.value) {
                    QuickAddAccountDialog(
                        userId = userId,
                        onDismiss = { creandoCuenta.value = false },
                        onCreated = { cuenta ->
                            creandoCuenta.value = false
                            cuentas.value = cuentas.value + cuenta
                            cuentaId.value = cuenta.id
                        },
                    )
                }
                error.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // The action is built from the current scope and state holders and invoked
                        // immediately with (), so it sees whatever the user has entered at tap
                        // time.
                        GuardarVacacionesAction(
                            scope, digitos, error, guardando, repo, userId, date,
                            context, onChanged, onDismiss, existente, cuentaId, cubre,
                        )()
                    }
                },
                enabled = !guardando.value,
            ) { Text("Guardar") }
        },
        dismissButton = {
            Row {
                // Deleting is offered only when the load found an entry for this date.
                if (existente.value != null) {
                    TextButton(onClick = {
                        if (guardando.value) return@TextButton
                        guardando.value = true
                        scope.launch {
                            // guardando is set before launching and cleared in finally, so a
                            // failed delete re-enables the buttons. On success onChanged runs
                            // before onDismiss so the caller refreshes first.
                            try {
                                borrarExistente(userId, date, existente, repo)
                                onChanged()
                                onDismiss()
                            } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
                                Log.e("MoneyLog", "No se pudo borrar vacaciones", LogSafe.of(e))
                                error.value = "No se pudo borrar."
                            } finally {
                                guardando.value = false
                            }
                        }
                    }) { Text("Borrar") }
                }
                // Closes without saving anything.
                TextButton(onClick = onDismiss) { Text("Cerrar") }
            }
        },
    )
}

// Borra las vacaciones del día y revierte su aporte al saldo de la cuenta donde entraron.
internal suspend fun borrarExistente(
    userId: String,
    date: LocalDate,
    existente: MutableState<Expense?>,
    repo: ExpenseRepository,
) {
    // Without a loaded entry there is nothing to delete or reverse.
    val e = existente.value ?: return
    // The row is deleted only when it has an id, but the balance reversal below runs either way.
    e.id?.let { repo.delete(it) }
    // Applies the negated amount on the dialog's date rather than the entry's stored timestamp. An
    // entry of 500 applies -500 to its account.
    YaEnElSaldo.aplicar(AccountRepository(), userId, e.accountId.orEmpty(), date, -e.amount)
}
