/*
 * Shows one loan's detail screen: it loads the loan, its balance readings, its payments and any
 * linked recurring expense, then shows the estimated balance, the payoff projection, payment
 * progress and forms that write back through the repositories. The state lives in remembered
 * mutableStateOf holders. These are filled by a LaunchedEffect keyed on loanId and refreshTick and
 * refreshed again by the form callbacks after each write. SaldoYProyeccion and Progreso only read
 * the values passed to them and compute their figures on each recomposition. Every repository call
 * runs in a coroutine that rethrows cancellation and turns other failures into a log line plus a
 * message in error, which ToastOnError shows.
 */
package com.zenlara.app.ui.savings

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.model.LoanBalance
import com.zenlara.app.data.model.LoanPayment
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.loans.CuotaEfectiva
import com.zenlara.app.loans.ProgresoDelPrestamo
import com.zenlara.app.loans.ProyeccionDePrestamo
import com.zenlara.app.loans.SaldoEstimado
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.recurring.RecurringChargeDay
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.components.SelectorDeFecha
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Detalle de un préstamo: saldo estimado a partir de las lecturas, proyección
 * de fin, progreso de pagos y formularios para registrar saldos y pagos.
 */
@Composable
fun LoanDetailScreen(
    userId: String,
    loanId: String,
    onBack: () -> Unit,
) {
    val strings = LocalStrings.current
    // remember keeps one repository instance across recompositions of this screen instead of
    // building a new one each time.
    val repository = remember { LoanRepository() }
    val recurringRepository = remember { RecurringExpenseRepository() }
    val scope = rememberCoroutineScope()

    // The loan stays null until the load finishes, or for good if no visible loan has this id; the
    // detail column then shows only the back button.
    val loan = remember { mutableStateOf<Loan?>(null) }
    val balances = remember { mutableStateOf<List<LoanBalance>>(emptyList()) }
    val payments = remember { mutableStateOf<List<LoanPayment>>(emptyList()) }
    val recurring = remember { mutableStateOf<RecurringExpense?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf(false) }
    // refreshTick is only ever incremented. Because it keys the LaunchedEffect, each increment
    // cancels a running load and starts a full reload.
    val refreshTick = remember { mutableStateOf(0) }
    // today is read once per recomposition and passed down, so the projection, the staleness check
    // and the progress all use the same date.
    val today = LocalDate.now()
    // Each failing action below writes its message into error, and ToastOnError receives the
    // latest one.
    ToastOnError(error.value)
    // Confirmación antes de borrar el préstamo.
    val requestDelete = com.zenlara.app.ui.components.rememberConfirmarBorrado()
    // onBack runs only after the repository delete returns. If the delete throws, the screen stays
    // open and shows a fixed Spanish message instead of a localized string.
    val deleteLoan: () -> Unit = {
        scope.launch {
            try {
                repository.delete(loanId)
                onBack()
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets the coroutine end quietly when the screen leaves
                // composition, instead of reporting it as a failed delete.
                throw e
            } catch (cause: Exception) {
                Log.e("MoneyLog", "No se pudo eliminar el préstamo", LogSafe.of(cause))
                error.value = "No se pudo eliminar el préstamo"
            }
        }
    }

    // loanId + refreshTick relanzan la carga (el tick se sube al guardar la edición).
    LaunchedEffect(loanId, refreshTick.value) {
        try {
            // The loan is found by scanning every visible loan, so a loan missing from that list
            // leaves loan.value null and hides the whole detail.
            loan.value = repository.getAllVisible().firstOrNull { it.id == loanId }
            // Balances load by id whether or not the loan was found. Payments then prefer the
            // overload that takes the loan object and fall back to the id overload when there is
            // no loan or that call yields null.
            balances.value = repository.getBalances(loanId)
            // Pagos del préstamo cargado; si no hay préstamo o no devuelve nada, por id.
            payments.value = loan.value?.let { repository.getPayments(it) }
                ?: repository.getPayments(loanId)
            // Gasto recurrente enlazado (da el día real de cobro).
            recurring.value = loan.value?.recurringExpenseId?.let { id ->
                recurringRepository.getAllVisible().firstOrNull { it.id == id }
            }
        } catch (e: CancellationException) {
            // Same cancellation rule as in deleteLoan; a cancelled load, for example when
            // refreshTick changes, must not set error.
            throw e
        } catch (cause: Exception) {
            Log.e("MoneyLog", "No se pudo cargar el préstamo", LogSafe.of(cause))
            // The load writes to several holders one by one, so a failure partway leaves earlier
            // values set and later ones unchanged.
            error.value = strings.loans.detailLoadError
        }
    }

    // Mientras se edita, "atrás" vuelve al detalle; fuera de la edición llama a onBack.
    BackHandler { if (editing.value) editing.value = false else onBack() }

    // Edición in situ: reutiliza LoanFormScreen en modo edición.
    val loanToEdit = loan.value
    // Edit mode takes over only once a loan is loaded. The early return removes the detail column
    // from composition, so its remembered form state (open forms, typed amounts, the mode
    // selector) starts fresh when editing ends.
    if (loanToEdit != null && editing.value) {
        Column {
            TextButton(
                onClick = { editing.value = false },
                modifier = Modifier.padding(start = 24.dp, top = 8.dp),
            ) { Text(strings.cancelButton) }
            // Saving leaves edit mode and bumps refreshTick, which makes the LaunchedEffect reload
            // the loan, balances, payments and recurring expense.
            LoanFormScreen(
                userId = userId,
                loan = loanToEdit,
                onSaved = {
                    editing.value = false
                    refreshTick.value++
                },
            )
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        TextButton(onClick = onBack) { Text(strings.loans.detailBackButton) }
        Spacer(modifier = Modifier.height(4.dp))

        // The rest of the column needs a loaded loan; while loan.value is null only the back
        // button and spacer are shown.
        val current = loan.value ?: return@Column
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text(
                text = current.name,
                style = androidx.compose.material3.MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { editing.value = true }) { Text("Editar") }
            // The loan name and the deleteLoan action go to requestDelete, so the delete runs
            // through the confirmation obtained from rememberConfirmarBorrado.
            IconButton(onClick = { requestDelete(current.name, deleteLoan) }) {
                Icon(Icons.Filled.Delete, contentDescription = "Eliminar ${current.name}")
            }
        }
        // Si la cuota se descuenta por nómina, no se resta del mes.
        if (current.payrollDeducted) {
            // The payroll flag only adds this note here; Progreso also uses it to hide the
            // expected amount.
            Text(
                text = "Te lo descuentan del salario: no se resta de tu mes.",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Saldo estimado desde la última lectura + proyección de fin.
        SaldoYProyeccion(current, balances.value, payments.value, today)
        Spacer(modifier = Modifier.height(16.dp))

        // Progreso: cuánto llevas pagado y lo esperado por calendario. El día de
        // cobro sale del recurrente enlazado; si no hay, del primer pago (o el 1).
        val anchorDay = recurring.value?.let { rec ->
            if (rec.chargeDayType != null)
                // With a charge-day type on the linked recurring expense, the day comes from its
                // resolved date in the current month. Otherwise the recurring expense's own
                // dayOfMonth is used. Without a linked expense the day of firstPaymentDate is
                // used, and 1 if there is none.
                RecurringChargeDay.resolvedDate(rec, java.time.YearMonth.from(today)).dayOfMonth
            else rec.dayOfMonth
        } ?: current.firstPaymentDate?.let {
            // runCatching makes a firstPaymentDate that is not ISO text yield null, so the chain
            // falls back to day 1 instead of throwing during composition. For example, a first
            // payment on the 15th gives 15.
            runCatching { LocalDate.parse(it).dayOfMonth }.getOrNull()
        } ?: 1
        // The anchor day tells ProgresoDelPrestamo which day of each month a payment is due when
        // it computes the expected amount.
        Progreso(current, payments.value, dayOfMonth = anchorDay, today = today)
        Spacer(modifier = Modifier.height(16.dp))

        // Nota según el modo en que se aplican los abonos.
        if (current.abonoMode == "cuotas") {
            // Only "cuotas" gets the installments note. A null mode shows the unknown note only
            // when at least one payment is marked extra. "capital" shows neither.
            Text(strings.loans.modeCuotasNote, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(8.dp))
        } else if (current.abonoMode == null && payments.value.any { it.isExtra }) {
            // Hay abonos extra pero no se sabe a qué se aplicaron; se avisa.
            Text(strings.loans.modeUnknownNote, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(8.dp))
        }
        // Permite corregir el modo de los abonos.
        val correctingMode = remember { mutableStateOf(false) }
        // The button only toggles whether the mode selector is shown; nothing is saved until an
        // option is picked.
        MoneyLogSecondaryButton(
            text = strings.loans.abonoModeCorrectButton,
            onClick = { correctingMode.value = !correctingMode.value },
        )
        if (correctingMode.value) {
            Spacer(modifier = Modifier.height(8.dp))
            // "no_se" exists only in the UI: a null stored mode is shown as "no_se", and picking
            // "no_se" stores null.
            com.zenlara.app.ui.components.MoneyLogSegmentedControl(
                options = listOf(
                    "capital" to strings.loans.abonoModeCapitalOption,
                    "cuotas" to strings.loans.abonoModeCuotasOption,
                    "no_se" to strings.loans.abonoModeUnknownOption,
                ),
                selected = current.abonoMode ?: "no_se",
                onSelect = { mode ->
                    val stored = if (mode == "no_se") null else mode
                    scope.launch {
                        try {
                            // After the mode is saved, the local loan is replaced with a copy that
                            // has the new mode, with no reload. The copy is built from the loan
                            // captured at this composition.
                            repository.setAbonoMode(loanId, stored)
                            loan.value = current.copy(abonoMode = stored)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (cause: Exception) {
                            Log.e("MoneyLog", "No se pudo guardar el modo de abono", LogSafe.of(cause))
                            // A failed save leaves loan.value untouched, so the selector keeps
                            // showing the previous mode.
                            error.value = strings.loans.abonoModeSaveError
                        }
                    }
                },
            )
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Registrar una lectura del saldo (estado de cuenta).
        var recordingBalance = remember { mutableStateOf(false) }
        // The amount is kept as the raw text typed in the field and parsed only when checking and
        // saving.
        var balanceDigits = remember { mutableStateOf("") }
        // Fecha del estado de cuenta: por defecto hoy, editable.
        var balanceDate = remember { mutableStateOf(today.toString()) }
        val showBalanceDate = remember { mutableStateOf(false) }
        var savingBalance = remember { mutableStateOf(false) }
        // Both opening and cancelling reset the amount and the date to today, so a reopened form
        // never shows stale input.
        MoneyLogSecondaryButton(
            text = if (recordingBalance.value) strings.cancelButton else strings.loans.recordBalance,
            onClick = {
                recordingBalance.value = !recordingBalance.value
                balanceDigits.value = ""
                balanceDate.value = today.toString()
            },
        )
        if (recordingBalance.value) {
            Spacer(modifier = Modifier.height(8.dp))
            MoneyLogFormCard {
                MoneyLogAmountField(
                    value = balanceDigits.value,
                    onValueChange = { balanceDigits.value = it },
                    label = strings.amountLabel,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The chip shows the chosen reading date formatted for the locale; tapping it
                // opens LoanDatePicker further below.
                MoneyLogChipButton(
                    text = String.format(strings.loans.balanceAsOf, com.zenlara.app.format.DateText.of(balanceDate.value, strings.locale)),
                    onClick = { showBalanceDate.value = true },
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Saving is allowed only when the text parses to an amount and no save is running;
                // savingBalance blocks a second tap while the first write is in flight.
                MoneyLogPrimaryButton(
                    text = strings.saveButton,
                    enabled = MoneyLogAmountFormat.toDoubleOrNull(balanceDigits.value) != null &&
                        !savingBalance.value,
                    onClick = {
                        val amount = MoneyLogAmountFormat.toDoubleOrNull(balanceDigits.value)
                        if (amount != null) {
                            savingBalance.value = true
                            scope.launch {
                                // saved tells the two failures apart. If addBalance fails, the
                                // user sees balanceSaveError and the form stays open with the
                                // input. If the reload after it fails, the reading is already
                                // stored and the closed form reports detailLoadError.
                                var saved = false
                                try {
                                    repository.addBalance(LoanBalance(loanId = loanId, balance = amount, asOf = balanceDate.value))
                                    saved = true
                                    // The form closes once the reading is saved. If the save fails
                                    // the entered amount and date stay for a retry.
                                    recordingBalance.value = false
                                    // All three holders are reloaded because the estimated
                                    // balance, the projection and the effective payment are all
                                    // derived from readings and payments.
                                    balances.value = repository.getBalances(loanId)
                                    // Payments are fetched with the loan captured at composition,
                                    // and fall back to the id overload when that call yields null.
                                    payments.value = repository.getPayments(current)
                                        ?: repository.getPayments(loanId)
                                    loan.value = repository.getAllVisible().firstOrNull { it.id == loanId }
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (cause: Exception) {
                                    Log.e("MoneyLog", "No se pudo guardar el saldo", LogSafe.of(cause))
                                    error.value = if (saved) strings.loans.detailLoadError else strings.loans.balanceSaveError
                                } finally {
                                    // finally re-enables the save button after success, failure or
                                    // cancellation alike.
                                    savingBalance.value = false
                                }
                            }
                        }
                    },
                )
            }
        }
        if (showBalanceDate.value) {
            // The picker gets the current ISO date text. Picking writes the new date and closes
            // the picker, and dismissing only closes it.
            LoanDatePicker(
                initialDate = balanceDate.value,
                onPicked = { balanceDate.value = it; showBalanceDate.value = false },
                onDismiss = { showBalanceDate.value = false },
            )
        }
        Spacer(modifier = Modifier.height(12.dp))

        // Registrar un pago o abono extra.
        val recordingPayment = remember { mutableStateOf(false) }
        MoneyLogSecondaryButton(
            text = if (recordingPayment.value) strings.cancelButton else strings.loans.recordPayment,
            onClick = { recordingPayment.value = !recordingPayment.value },
        )
        if (recordingPayment.value) {
            Spacer(modifier = Modifier.height(8.dp))
            MoneyLogFormCard {
                // The payment form gets a preselection string built from loanId, so it opens with
                // this loan chosen.
                PagarDeudaForm(
                    userId = userId,
                    preseleccion = "prestamo:$loanId",
                    onSaved = {
                        recordingPayment.value = false
                        scope.launch {
                            try {
                                // After a payment, only the loan and its payments are reloaded;
                                // balance readings do not change from a payment, so they are kept.
                                val refreshed = repository.getAllVisible().firstOrNull { it.id == loanId }
                                loan.value = refreshed
                                payments.value = refreshed?.let { repository.getPayments(it) }
                                    ?: repository.getPayments(loanId)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (cause: Exception) {
                                Log.e("MoneyLog", "No se pudo cargar el préstamo", LogSafe.of(cause))
                                error.value = strings.loans.detailLoadError
                            }
                        }
                    },
                )
            }
        }

        // The history appears only when there is at least one reading and lists them newest first.
        if (balances.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                strings.loans.previousBalancesHeader,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Sorting compares the asOf strings directly, which follows date order for ISO
            // year-month-day text.
            balances.value.sortedByDescending { it.asOf }.forEach { balance ->
                MoneyLogCard(modifier = Modifier.padding(vertical = 4.dp)) {
                    Text(DateText.of(balance.asOf, strings.locale))
                    Text(MoneyFormat.signed(balance.balance))
                }
            }
        }
    }
}

/**
 * Saldo estimado (última lectura menos lo pagado desde entonces) y proyección
 * de la fecha de fin.
 */
@Composable
private fun SaldoYProyeccion(
    loan: Loan,
    balances: List<LoanBalance>,
    payments: List<LoanPayment>,
    today: LocalDate,
) {
    val strings = LocalStrings.current
    // estimado may be null. The reading it was based on (ultima) is taken from it, and both must
    // be present to show a figure.
    val estimado = SaldoEstimado.de(balances, payments)
    val ultima = estimado?.lectura
    MoneyLogFormCard {
        // Without an estimate and its reading, the card shows the "no balance yet" title but still
        // goes on to the projection below.
        if (estimado != null && ultima != null) {
            Text(
                text = MoneyFormat.signed(estimado.estimado),
                style = androidx.compose.material3.MaterialTheme.typography.headlineMedium,
                modifier = Modifier,
            )
            // El usuario ve de dónde salió la cifra: estado de cuenta, lo
            // pagado desde entonces y el saldo leído.
            val descripcion = if (estimado.pagadoDesde > 0) {
                "Bajó ${MoneyFormat.signed(estimado.pagadoDesde)} " +
                    "desde tu estado de cuenta del ${DateText.of(ultima.asOf, strings.locale)} " +
                    "(${MoneyFormat.signed(ultima.balance)})"
            } else {
                // When nothing has been paid since the reading (pagadoDesde zero or below), only
                // the reading date is shown, without the "went down by" breakdown.
                String.format(strings.loans.balanceAsOf, DateText.of(ultima.asOf, strings.locale))
            }
            Text(text = descripcion, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
            // Una lectura de hace 3 meses o más se marca como vieja.
            val meses = java.time.temporal.ChronoUnit.MONTHS
                .between(java.time.LocalDate.parse(ultima.asOf), today)
            // MONTHS.between counts whole months only. A reading 2 months and 29 days old gives 2
            // and is not flagged; one exactly 3 months old is flagged with 3.
            if (meses >= 3) {
                Text(
                    text = String.format(strings.loans.balanceStale, meses),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            Text(
                text = strings.loans.noBalanceYet,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The projection gets the estimated balance when there is one and null otherwise, together
        // with the raw readings.
        val proyeccion = ProyeccionDePrestamo.de(loan, balances, today, estimado?.estimado)
        // SinDatos shows nothing, NoSeLiquida shows the never-pays-off text, and only Calculada
        // shows installments, end date and confidence.
        when (proyeccion) {
            is ProyeccionDePrestamo.Proyeccion.SinDatos -> Unit
            is ProyeccionDePrestamo.Proyeccion.NoSeLiquida ->
                Text(strings.loans.neverPaysOff, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
            is ProyeccionDePrestamo.Proyeccion.Calculada -> {
                // Zero installments left means paid off and hides the end date. Exactly 1 uses the
                // singular string, and any other count is formatted into the plural one.
                if (proyeccion.cuotasRestantes == 0) {
                    Text(strings.loans.paidOff, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                } else {
                    Text(
                        text = if (proyeccion.cuotasRestantes == 1) {
                            strings.loans.installmentsLeftOne
                        } else {
                            String.format(strings.loans.installmentsLeft, proyeccion.cuotasRestantes)
                        },
                        style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = String.format(
                            strings.loans.endDateLabel,
                            DateText.of(proyeccion.fechaDeFin, strings.locale),
                        ),
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    )
                    // Qué tan confiable es la proyección.
                    when (proyeccion.confianza) {
                        // Each confidence level maps to its own explanation; any value not listed
                        // falls into else and shows nothing.
                        ProyeccionDePrestamo.Confianza.OPTIMISTA ->
                            Text(
                                text = strings.loans.projectionOptimistic,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            )
                        ProyeccionDePrestamo.Confianza.SUBESTIMA_SIN_TASA ->
                            Text(
                                text = strings.loans.projectionUnderestimates,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            )
                        ProyeccionDePrestamo.Confianza.ESTIMADA ->
                            Text(
                                text = strings.loans.projectionEstimated,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            )
                        ProyeccionDePrestamo.Confianza.EXACTA ->
                            Text(
                                text = strings.loans.projectionExact,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            )
                        // DEL_BANCO uses a fixed Spanish sentence instead of a localized string.
                        ProyeccionDePrestamo.Confianza.DEL_BANCO ->
                            Text(
                                text = "Según las cuotas que te quedaban en el banco",
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            )
                        else -> Unit
                    }
                    // Si la cuota incluye seguro o cargos, se muestra cuánto
                    // abona realmente a la deuda y cuánto se va en lo demás.
                    val cuota = loan.paymentAmount
                    // The split line appears only when the installment is known, an effective
                    // amount exists, the effective amount is at least half a unit below the
                    // installment, and its source is not CUOTA_COMPLETA. With an installment of
                    // 500 and an effective 420, it reads 420 toward the debt and 80 in insurance
                    // and charges. An effective 499.7 is within 0.5, so no line is shown.
                    val efectiva = CuotaEfectiva.de(loan, balances)
                    if (
                        cuota != null &&
                        efectiva != null &&
                        efectiva.monto < cuota - 0.5 &&
                        efectiva.fuente != CuotaEfectiva.Fuente.CUOTA_COMPLETA
                    ) {
                        val abono = MoneyFormat.full(efectiva.monto)
                        val resto = MoneyFormat.full(cuota - efectiva.monto)
                        // DOS_LECTURAS wording presents the amount as inferred from how the
                        // balances dropped. Any other source states the split directly.
                        val texto = if (efectiva.fuente == CuotaEfectiva.Fuente.DOS_LECTURAS) {
                            "Por cómo bajaron tus saldos, de tu cuota de ${MoneyFormat.signed(cuota)} " +
                                "abonan unos \$$abono; los otros \$$resto se van en seguro y cargos."
                        } else {
                            "De tu cuota de ${MoneyFormat.signed(cuota)}, \$$abono abonan a la deuda " +
                                "y \$$resto son seguro y cargos."
                        }
                        Text(
                            text = texto,
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Muestra cuánto se ha pagado y lo esperado por calendario. */
@Composable
private fun Progreso(
    loan: Loan,
    payments: List<LoanPayment>,
    dayOfMonth: Int,
    today: LocalDate,
) {
    val strings = LocalStrings.current
    // The progress figures are recomputed from the full payment list on every recomposition.
    val progreso = ProgresoDelPrestamo.de(loan, payments, dayOfMonth, today)
    // The expected-so-far line appears only when ProgresoDelPrestamo returns an expected amount
    // and the loan is not payroll deducted.
    MoneyLogFormCard {
        // Exactly one payment uses the singular string, which takes no count. Any other count,
        // including zero, uses the plural string with the count inserted.
        Text(
            text = if (progreso.pagos == 1) {
                String.format(
                    strings.loans.paidSoFarOne,
                    MoneyFormat.signed(progreso.pagado),
                    DateText.of(progreso.desde, strings.locale),
                )
            } else {
                String.format(
                    strings.loans.paidSoFar,
                    MoneyFormat.signed(progreso.pagado),
                    progreso.pagos,
                    DateText.of(progreso.desde, strings.locale),
                )
            },
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
        )
        // Para préstamos con descuento por nómina se omite la línea.
        progreso.esperado?.takeIf { !loan.payrollDeducted }?.let { esperado ->
            Text(
                text = String.format(strings.loans.expectedSoFar, MoneyFormat.signed(esperado)),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
    }
}
