/*
 * Shows a dialog for recording a one-off income payment of the given source on a single day, with
 * its amount and the account it arrived in. When the dialog first appears, and again whenever date
 * changes, a coroutine looks up an existing record of that source on that day, prefills its amount
 * and account, and loads the accounts that can be picked. Confirming checks the amount and
 * account, then calls payPendingIncome; on success it notifies onChanged, enqueues a sync and
 * closes. When a record exists, a remove button deletes it by id and then runs the same sync,
 * notify and close steps. All UI state lives in remembered locals of this composable.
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
import com.zenlara.app.notifications.parser.TransactionType
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.QuickAddAccountDialog
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * Diálogo del décimo (o bono) de un día: monto y cuenta a la que entró el pago.
 * Si ya existe un registro de esa fuente en ese día, se precarga y puede quitarse.
 */
@Composable
fun DecimoDialog(
    userId: String,
    date: LocalDate,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    source: String = "decimo",
) {
    // Any source other than exactly "bono", including the default, gets the décimo wording.
    val esBono = source == "bono"
    val tituloBase = if (esBono) "Bono o aguinaldo" else "D\u00e9cimo tercer mes"
    val etiquetaMonto = if (esBono) "Monto del bono" else "Monto del d\u00e9cimo"
    val aviso =
        "Va aparte de tu salario: no sube el promedio de tu meta de ahorro ni cambia c\u00f3mo se reparte tu salario."
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapping the repository in remember keeps one instance across recompositions.
    val repo = remember { ExpenseRepository(DatabaseProvider.get(context)) }

    // Holds the record found for this day, or null; a non-null value is what makes the remove
    // button appear.
    var existente by remember { mutableStateOf<Expense?>(null) }
    val cuentasState = remember { mutableStateOf<List<Account>>(emptyList()) }
    var cuentas by cuentasState
    val cuentaIdState = remember { mutableStateOf<String?>(null) }
    var cuentaId by cuentaIdState
    // The amount is kept as the digit string the field edits and is turned into cents only on
    // confirm.
    var digitos by remember { mutableStateOf("") }
    val menuCuentaState = remember { mutableStateOf(false) }
    var menuCuenta by menuCuentaState
    val creandoCuentaState = remember { mutableStateOf(false) }
    var creandoCuenta by creandoCuentaState
    var error by remember { mutableStateOf<String?>(null) }
    var guardandoPago by remember { mutableStateOf(false) }

    // The effect is keyed on date, so a new day reruns the lookup; digitos is only overwritten
    // when a matching record is found.
    LaunchedEffect(date) {
        try {
            // Dates are compared in the device's default zone, so a record stamped at 03:00 UTC on
            // the 5th counts for the 4th in a zone five hours behind UTC.
            existente = repo.getAllForBalance(userId).firstOrNull {
                it.source == source &&
                    Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault())
                        .toLocalDate() == date
            }
            existente?.let { digitos = MoneyLogAmountFormat.digitsFor(it.amount) }
            // La cuenta principal se busca entre todas; el menú solo ofrece las que no son de crédito ni de grupo.
            val todas = AccountRepository().getAll(userId)
            cuentas = todas
                .filter { it.accountType != "credit" && it.groupId == null }
            // The account is chosen in this order: the existing record's account, then the primary
            // account among all accounts, then the first selectable one; if none exist it stays
            // null and confirming is blocked.
            cuentaId = existente?.accountId
                ?: (todas.firstOrNull { it.isPrimary }
                    ?: cuentas.firstOrNull())?.id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo cargar el d\u00e9cimo", LogSafe.of(e))
            error = "No se pudo cargar."
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tituloBase) },
        text = {
            Column {
                Text(aviso, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                MoneyLogAmountField(
                    value = digitos,
                    onValueChange = { digitos = it },
                    label = etiquetaMonto,
                )
                Spacer(Modifier.height(8.dp))
                Box {
                    // The prompt text is shown when no account is chosen or when the chosen id is
                    // not in the filtered list, as with a primary credit account.
                    val nombreCuenta = cuentas.firstOrNull { it.id == cuentaId }?.name
                        ?: "elige cuenta"
                    MoneyLogChipButton(
                        text = "Entr\u00f3 a: $nombreCuenta",
                        onClick = { menuCuenta = true },
                    )
                    DropdownMenu(
                        expanded = menuCuenta,
                        onDismissRequest = { menuCuenta = false },
                    ) {
                        CuentasMenuContent(cuentasState, cuentaIdState, menuCuentaState, creandoCuentaState)
                    }
                }
                if (creandoCuenta) {
                    // The new account is appended to the local list and selected, so the account
                    // list is not reloaded.
                    QuickAddAccountDialog(
                        userId = userId,
                        onDismiss = { creandoCuenta = false },
                        onCreated = { account ->
                            cuentas = cuentas + account
                            cuentaId = account.id
                            creandoCuenta = false
                        },
                    )
                }
                error?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !guardandoPago,
                onClick = {
                    val cents = digitos.toLongOrNull() ?: 0L
                    if (cents <= 0) {
                        // Amounts that centsFor turns into zero or less are rejected before
                        // anything is written.
                        error = "Captura el monto del d\u00e9cimo."
                        return@TextButton
                    }
                    val cuenta = cuentaId
                    if (cuenta == null) {
                        // Reached only when loading found no usable account and the user has not
                        // picked or created one.
                        error = "Elige a qu\u00e9 cuenta entr\u00f3 el pago."
                        return@TextButton
                    }
                    scope.launch {
                        // While this is true the confirm button is disabled, so a second tap
                        // cannot start another payment.
                        guardandoPago = true
                        runCatching {
                            // The amount is sent as a double derived from cents; for example,
                            // 12345 cents becomes 123.45.
                            repo.saveManual(
                                userId = userId,
                                occurredAt = date.atStartOfDay(ZoneId.systemDefault()).toInstant(),
                                amount = cents / 100.0,
                                accountId = cuenta,
                                source = source,
                                type = TransactionType.INCOME,
                                categoryId = null,
                            )
                            existente?.id?.let { repo.delete(it) }
                        }.onSuccess {
                            // The caller is notified before the dialog closes itself; a row kept
                            // only on the phone goes up with the next refresh.
                            onChanged()
                            onDismiss()
                        }.onSuccess {
                            // This second onSuccess runs for both Success and Error results, so
                            // the button is enabled again in either case; onFailure does the same
                            // when an exception is thrown.
                            guardandoPago = false
                        }.onFailure { e ->
                            if (e is CancellationException) throw e
                            // Cancellation was rethrown just above, so only real failures are
                            // logged and shown.
                            Log.e("MoneyLog", "No se pudo registrar d\u00e9cimo", LogSafe.of(e))
                            error = "No se pudo registrar el pago."
                            guardandoPago = false
                        }
                    }
                },
            ) { Text("Ya me lo pagaron") }
        },
        dismissButton = {
            Row {
                // Copying into a local val allows the smart cast inside the lambda, because a
                // delegated property cannot be smart-cast.
                val actual = existente
                if (actual != null) {
                    TextButton(onClick = {
                        scope.launch {
                            // Only the loaded record's id is removed; then a sync is queued, the
                            // caller is notified and the dialog closes.
                            actual.id?.let { repo.delete(it) }
                            onChanged()
                            onDismiss()
                        }
                    }) { Text("Quitar") }
                }
                // Cancel only closes the dialog and writes nothing.
                TextButton(onClick = onDismiss) { Text("Cancelar") }
            }
        },
    )
}
