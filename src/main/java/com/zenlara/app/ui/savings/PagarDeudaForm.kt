/*
 * Records a payment against one pending debt, which is either a loan or an informal debt that the
 * user owes, and pairs it with an expense in the chosen account. A LaunchedEffect loads pending
 * loans, informal debts and visible accounts, then may preselect a debt through elegir. elegir
 * fills in the account, the amount and the remaining balance, and its lookups apply their results
 * only if that debt is still selected. The primary button checks the amount against what is still
 * owed and saves the payment. It then saves the matching expense on a best-effort basis. The
 * loader, elegir and the button handler share one set of remembered Compose state.
 */
package com.zenlara.app.ui.savings

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import com.zenlara.app.ui.components.ItemCrearEnMenu
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.QuickAddAccountDialog
import com.zenlara.app.ui.components.ToastOnError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Registrar un pago contra cualquier deuda pendiente: préstamos y deudas
 * informales que el usuario debe. Monto prellenado con la cuota del préstamo
 * o con lo que falta de la deuda informal.
 */
@Composable
fun PagarDeudaForm(
    userId: String,
    /** Clave de la deuda a preseleccionar, o null. */
    preseleccion: String? = null,
    onSaved: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // The repositories are remembered, so each composition of this form creates them only once and
    // recompositions reuse them.
    val loanRepo = remember { com.zenlara.app.data.repository.LoanRepository() }
    val debtRepo = remember { com.zenlara.app.data.repository.InformalDebtRepository() }
    val expenseRepo = remember { com.zenlara.app.data.repository.ExpenseRepository(com.zenlara.app.data.local.DatabaseProvider.get(context)) }

    var deudas by remember { mutableStateOf<List<Deuda>>(emptyList()) }
    var cuentas by remember { mutableStateOf<List<com.zenlara.app.data.model.Account>>(emptyList()) }
    // The empty-list message waits for this flag so it does not flash before loading ends. The
    // flag is set in finally, so a failed load also shows that message.
    var cargado by remember { mutableStateOf(false) }
    var elegida by remember { mutableStateOf<Deuda?>(null) }
    var cuentaId by remember { mutableStateOf<String?>(null) }
    // The amount is kept as a digit string in MoneyLogAmountFormat's format. An empty string means
    // nothing has been entered yet, and elegir relies on that to decide whether to prefill.
    var digitos by remember { mutableStateOf("") }
    // The date is kept as the ISO string from LocalDate.toString, and saving parses it back with
    // LocalDate.parse.
    var fecha by remember { mutableStateOf(java.time.LocalDate.now().toString()) }
    var esExtra by remember { mutableStateOf(false) }
    var menuDeuda by remember { mutableStateOf(false) }
    var menuCuenta by remember { mutableStateOf(false) }
    var creandoCuenta by remember { mutableStateOf(false) }
    var eligiendoFecha by remember { mutableStateOf(false) }
    var guardando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    ToastOnError(error)
    // This holds the remaining amount of the selected informal debt. It stays null until paidSoFar
    // answers or if that call fails, and the overpay check then falls back to the debt's total.
    var faltaInformal by remember { mutableStateOf<Double?>(null) }
    // Saldo real del préstamo elegido, null si no se pudo calcular
    var saldoPrestamo by remember { mutableStateOf<Double?>(null) }

    // Elige la deuda y prellena cuenta, monto y saldo según su tipo
    fun elegir(d: Deuda) {
        elegida = d
        when (d) {
            is Deuda.Prestamo -> {
                // si el préstamo tiene cuenta asignada, se usa esa
                d.loan.accountId?.let { cuentaId = it }
                // The loan's installment is prefilled only into an empty field. Once any amount is
                // present, choosing another debt keeps it.
                if (digitos.isEmpty()) d.loan.paymentAmount?.let { digitos = MoneyLogAmountFormat.digitsFor(it) }
                // This clears the previous loan's balance so the overpay check cannot use it while
                // the new lookup runs.
                saldoPrestamo = null
                scope.launch {
                    // A loan without an id leaves the balance null, so only the 24-installment
                    // check can apply.
                    val balanceId = d.loan.id ?: return@launch
                    val saldo = try {
                        val balances = loanRepo.getBalances(balanceId)
                        val pagos = loanRepo.getPayments(d.loan)
                        com.zenlara.app.loans.SaldoEstimado.de(balances, pagos)?.estimado
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    // The user may have picked another debt during the lookup, so the balance is
                    // stored only if this debt is still the one selected.
                    if (elegida == d) saldoPrestamo = saldo
                }
            }
            is Deuda.Informal -> {
                // The extra-payment switch is hidden for informal debts, so it is reset here and a
                // later loan selection starts with it off.
                esExtra = false
                faltaInformal = null
                scope.launch {
                    val debtId = d.debt.id ?: return@launch
                    val pagado = try {
                        debtRepo.paidSoFar(debtId)
                    } catch (e: Exception) {
                        // no se pudo consultar: se queda con el total
                        return@launch
                    }
                    // The same check against a newer selection applies here before any state is
                    // written.
                    if (elegida != d) return@launch
                    // For example, an amount of 500 with 200 paid leaves 300 to pay. If 600 has
                    // been paid, the result is clamped to 0.
                    faltaInformal = (d.debt.amount - pagado).coerceAtLeast(0.0)
                    // prellena lo que FALTA por pagar (si ya hubo un abono parcial, no el total)
                    if (digitos.isEmpty()) faltaInformal?.takeIf { it > 0.0 }?.let { digitos = MoneyLogAmountFormat.digitsFor(it) }
                }
            }
        }
    }

    // Cargar todas las deudas pendientes: préstamos e informales que se deben
    LaunchedEffect(userId) {
        try {
            val prestamos = loanRepo.getPendientes().map { Deuda.Prestamo(it) }
            // Only informal debts in the direction "owed_by_me" with status "pending" are payable
            // here.
            val informales = debtRepo.getAll(userId).filter { it.direction == "owed_by_me" && it.status == "pending" }.map { Deuda.Informal(it) }
            deudas = prestamos + informales
            cuentas = com.zenlara.app.data.repository.AccountRepository().getAllVisible()
            // The first cash account is the default. elegir runs after this line, so a preselected
            // loan with its own account replaces it. With no cash account the value is null and
            // the button stays disabled.
            cuentaId = cuentas.firstOrNull { it.accountType == "cash" }?.id

            // A debt whose clave matches preseleccion wins. Otherwise a debt is chosen only when
            // the list holds exactly one. With no match and zero or several debts, nothing is
            // selected.
            val pre = deudas.firstOrNull { it.clave == preseleccion } ?: deudas.singleOrNull()
            if (pre != null) elegir(pre)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The exception goes through LogSafe.of before it is logged.
            Log.e("MoneyLog", "No se pudieron cargar las deudas", LogSafe.of(e))
            error = "No se pudieron cargar las deudas."
        } finally {
            cargado = true
        }
    }

    Column(modifier = modifier) {
        // Returning from the Column skips the rest of the form when there is nothing to pay.
        if (cargado && deudas.isEmpty()) {
            Text(
                text = "No tienes préstamos ni deudas pendientes por pagar.",
                style = MaterialTheme.typography.bodyMedium,
            )
            return@Column
        }

        // ── 1. Deuda a la que abonas (préstamos + informales) ────────────
        Box(contentAlignment = Alignment.TopStart) {
            MoneyLogChipButton(
                text = elegida?.nombre ?: "¿Cuál deuda?",
                onClick = { menuDeuda = true },
            )
            DropdownMenu(expanded = menuDeuda, onDismissRequest = { menuDeuda = false }) {
                deudas.forEach { d ->
                    DropdownMenuItem(
                        text = {
                            Text(d.nombre)
                        },
                        onClick = { menuDeuda = false; elegir(d) },
                    )
                }
            }
        }

        // Contexto informal: lo que falta o el total
        (elegida as? Deuda.Informal)?.let { d ->
            val texto = faltaInformal?.let { falta ->
                if (falta < d.debt.amount - 0.005)
                    "Te falta ${com.zenlara.app.format.MoneyFormat.signed(falta)} de ${com.zenlara.app.format.MoneyFormat.signed(d.debt.amount)}"
                else "Debes ${com.zenlara.app.format.MoneyFormat.signed(d.debt.amount)} en total"
            } ?: "Debes ${com.zenlara.app.format.MoneyFormat.signed(d.debt.amount)} en total"
            Text(text = texto, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))

        // ── 2. Monto que abonas (prellenado con la cuota, editable) ──────
        MoneyLogAmountField(
            value = digitos,
            onValueChange = { digitos = it },
            modifier = Modifier.fillMaxWidth(),
            label = strings.amountLabel,
        )
        Spacer(Modifier.height(12.dp))

        // ── 3. Cuenta de la que sale el dinero del abono ────────────────
        Text(text = "¿De qué cuenta salió?", style = MaterialTheme.typography.bodySmall)
        Box(modifier = Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
            MoneyLogChipButton(
                text = cuentas.firstOrNull { it.id == cuentaId }?.name ?: strings.accountPickerButton,
                onClick = { menuCuenta = true },
            )
            DropdownMenu(expanded = menuCuenta, onDismissRequest = { menuCuenta = false }) {
                cuentas.forEach { c ->
                    DropdownMenuItem(
                        text = {
                            Text(c.name)
                        },
                        onClick = { cuentaId = c.id; menuCuenta = false },
                    )
                }
                ItemCrearEnMenu(
                    texto = "+ Crear cuenta",
                    conSeparador = cuentas.isNotEmpty(),
                    onClick = { menuCuenta = false; creandoCuenta = true },
                )
            }
        }
        if (creandoCuenta) {
            QuickAddAccountDialog(
                userId = userId,
                onDismiss = { creandoCuenta = false },
                onCreated = { nueva ->
                    creandoCuenta = false
                    cuentas = cuentas + nueva
                    cuentaId = nueva.id
                },
            )
        }
        Spacer(Modifier.height(12.dp))

        // ── 4. Fecha de pago ─────────────────────────────────────────────
        MoneyLogChipButton(
            text = strings.loans.paymentDateLabel.format(
                com.zenlara.app.format.DateText.of(fecha, strings.locale),
            ),
            onClick = { eligiendoFecha = true },
        )

        // Préstamos: interruptor de pago extra. Informales: no aplica.
        if (elegida is Deuda.Prestamo) {
            Row(modifier = Modifier.padding(top = 8.dp)) {
                Text(
                    text = strings.loans.extraPaymentToggle,
                    modifier = Modifier.weight(1f).padding(top = 12.dp, end = 8.dp),
                )
                Switch(checked = esExtra, onCheckedChange = { esExtra = it })
            }
        }

        Spacer(Modifier.height(12.dp))
        MoneyLogPrimaryButton(
            text = if (guardando) "Guardando…" else "Registrar pago",
            onClick = {
                val d = elegida ?: return@MoneyLogPrimaryButton
                val monto = MoneyLogAmountFormat.toDoubleOrNull(digitos) ?: return@MoneyLogPrimaryButton

                // Tope contra lo que aún se debe
                if (d is Deuda.Informal) {
                    // The cap is the remaining amount when known, otherwise the debt's total.
                    val tope = faltaInformal ?: d.debt.amount
                    // For example, a remaining 300 accepts 300.004 but rejects 300.01.
                    if (monto > tope + 0.005) {
                        error = "Eso es más de lo que debes (${MoneyFormat.signed(tope)})."
                        return@MoneyLogPrimaryButton
                    }
                }
                if (d is Deuda.Prestamo) {
                    val saldo = saldoPrestamo
                    val cuota = d.loan.paymentAmount
                    // The balance check only applies when the estimated balance has loaded. It
                    // uses the same 0.005 tolerance.
                    if (saldo != null && monto > saldo + 0.005) {
                        error = "Eso es más de lo que debes del préstamo (${MoneyFormat.signed(saldo)})."
                        return@MoneyLogPrimaryButton
                    }
                    // Sin saldo conocido: frena montos de más de 24 cuotas
                    if (saldo == null && cuota != null && monto > cuota * 24) {
                        error = "Eso son más de 24 cuotas de una vez. Revisa el monto."
                        return@MoneyLogPrimaryButton
                    }
                }

                guardando = true
                scope.launch {
                    try {
                        when (d) {
                            is Deuda.Prestamo -> {
                                loanRepo.addPayment(
                                    com.zenlara.app.data.model.LoanPayment(
                                        loanId = d.loan.id!!,
                                        amount = monto,
                                        paidAt = fecha,
                                        isExtra = esExtra,
                                    )
                                )
                                // Emparejar con la salida de dinero
                                runCatching {
                                    expenseRepo.saveManual(
                                        userId = userId,
                                        amount = monto,
                                        type = com.zenlara.app.notifications.parser.TransactionType.EXPENSE,
                                        categoryId = null,
                                        occurredAt = java.time.LocalDate.parse(fecha).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant(),
                                        merchant = d.loan.name.ifBlank { "Abono de préstamo" },
                                        accountId = cuentaId,
                                    )
                                }
                            }
                            is Deuda.Informal -> {
                                // The payment is recorded first. The expense below is written only
                                // if this call succeeds.
                                debtRepo.addPayment(d.debt.id!!, monto)
                                runCatching {
                                    expenseRepo.saveManual(
                                        userId = userId,
                                        amount = monto,
                                        type = com.zenlara.app.notifications.parser.TransactionType.EXPENSE,
                                        categoryId = null,
                                        occurredAt = java.time.LocalDate.parse(fecha).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant(),
                                        merchant = d.debt.description ?: d.debt.personName,
                                        accountId = cuentaId,
                                    )
                                }
                            }
                        }
                        // onSaved runs only when the debt payment itself was stored, even if the
                        // expense write failed.
                        onSaved()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e("MoneyLog", "No se pudo registrar el pago", LogSafe.of(e))
                        error = "No se pudo registrar el pago. Revisa el monto e intenta de nuevo."
                    } finally {
                        guardando = false
                    }
                }
            },
            enabled = !guardando && elegida != null && cuentaId != null &&
                (MoneyLogAmountFormat.toDoubleOrNull(digitos) ?: 0.0) > 0.0,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // The picker sits outside the Column and is shown while eligiendoFecha is true. Picking a date
    // stores it as the same string format and closes the picker.
    if (eligiendoFecha) {
        LoanDatePicker(
            initialDate = fecha,
            onPicked = { fecha = it; eligiendoFecha = false },
            onDismiss = { eligiendoFecha = false },
        )
    }
}
