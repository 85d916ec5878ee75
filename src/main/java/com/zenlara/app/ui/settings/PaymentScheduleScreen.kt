/*
 * Edits and saves a user's payment schedule: pay type, pay days, anchor date, weekend rounding,
 * income average window and the thirteenth-month options. A one-time effect copies the stored
 * schedule into local state, and save() validates that state and writes it back through the
 * repository. When showProjection is true, one effect recalculates income, committed recurring
 * expenses and available money whenever averageWindow changes, using the saved schedule. A second
 * effect estimates the next decimo payment from the values being edited. The projection therefore
 * picks up edited pay days only after a save followed by a window change or a new composition.
 */
package com.zenlara.app.ui.settings

import android.util.Log
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.income.IncomeAverageCalculator
import com.zenlara.app.income.PaydaySlotAverageCalculator
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.DecimoTercerMesCalculator
import com.zenlara.app.payday.PaydayCalculator
import com.zenlara.app.recurring.RecurringCommitmentCalculator
import com.zenlara.app.ui.components.MoneyLogDayPicker
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.components.MoneyLogToast
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Horario de pago. Con showProjection muestra además ingreso promedio, comprometido,
 * disponible y el decimotercer mes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")

fun PaymentScheduleScreen(userId: String, onSaved: () -> Unit = {}, showProjection: Boolean = true) {
    val context = LocalContext.current
    // The repositories are remembered, so each is built once while the screen stays in composition
    // and is not rebuilt on every recomposition.
    val scheduleRepo = remember { PaymentScheduleRepository() }
    val expenseRepo = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val recurringRepo = remember { RecurringExpenseRepository() }
    val scope = rememberCoroutineScope()

    // The type is one of "monthly", "biweekly", "biweekly_weekday" or "flexible". These strings
    // select which inputs are shown and which fields save() keeps.
    var type by remember { mutableStateOf("monthly") }
    // Pay days are held as text so that an empty value means unset. They are parsed with
    // toIntOrNull in save() and in the live decimo schedule.
    var day1 by remember { mutableStateOf("") }
    var day2 by remember { mutableStateOf("") }
    // Holds an ISO date such as "2024-03-08" written by the date picker. An empty value means no
    // anchor, which save() rejects for "biweekly_weekday".
    var anchorDate by remember { mutableStateOf("") }
    var showAnchorDatePicker by remember { mutableStateOf(false) }
    // Accepts "backward", "forward" or "none", matching the weekend rounding control options.
    var rounding by remember { mutableStateOf("none") }
    // Months of history averaged (3, 6 or 12). Changing it restarts the projection effect.
    var averageWindow by remember { mutableStateOf(6) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds either the window average or one payday's slot average; isNextIncome records which,
    // and the label chosen later depends on it.
    var income by remember { mutableStateOf(0.0) }
    var isNextIncome by remember { mutableStateOf(false) }
    var committed by remember { mutableStateOf(0.0) }
    var projError by remember { mutableStateOf<String?>(null) }

    // Decimotercer mes
    var receivesDecimo by remember { mutableStateOf(false) }
    var decimoConQuincena by remember { mutableStateOf(false) }
    // Stays null while the thirteenth month is off or not yet estimated, and that hides the
    // estimate block.
    var nextDecimoPartida by remember { mutableStateOf<java.time.LocalDate?>(null) }
    var estimatedDecimoAmount by remember { mutableStateOf(0.0) }

    // Both messages are also shown inline further down, so an error appears as a toast and as
    // text.
    ToastOnError(error)
    ToastOnError(projError)

    // Keyed on Unit, so it runs once when the screen enters composition and does not reload if
    // userId later changes.
    LaunchedEffect(Unit) {
        // Carga el horario existente; un error se muestra como mensaje.
        // CancellationException se relanza para no convertir una cancelación en
        // "No se pudo cargar...".
        try {
            val existing = scheduleRepo.get(userId)
            if (existing != null) {
                type = existing.type
                day1 = existing.dayOfMonth1?.toString() ?: ""
                day2 = existing.dayOfMonth2?.toString() ?: ""
                rounding = existing.weekendRounding
                // A stored schedule without a window falls back to 6, the same value as the
                // initial state.
                averageWindow = existing.incomeAverageWindowMonths ?: 6
                anchorDate = existing.anchorDate ?: ""
                receivesDecimo = existing.receivesDecimo
                decimoConQuincena = existing.decimoConQuincena
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo cargar el horario de pago", LogSafe.of(e))
            error = "No se pudo cargar el horario de pago."
        }
    }

    // La proyección recalcula cuando cambia averageWindow. Errores → mensaje en vez de
    // relanzar.
    if (showProjection) {
        // Each change of averageWindow cancels the running calculation and starts a new one.
        LaunchedEffect(averageWindow) {
            try {
                projError = null
                // With averageWindow 6, history starts at local midnight six months before today.
                val historyStart = LocalDate.now().minusMonths(averageWindow.toLong())
                    .atStartOfDay(ZoneId.systemDefault()).toInstant()
                val history = expenseRepo.getPaydayHistory(userId, historyStart)
                // Each payday entry becomes a (local date, amount) pair, and both calculators
                // consume this form.
                val dated = history.map { Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() to it.amount }
                // This window average is the income shown unless the biweekly slot logic below
                // replaces it.
                income = IncomeAverageCalculator.average(dated, LocalDate.now(), averageWindow.toLong())
                val recurring = recurringRepo.getAll(userId)

                // Próxima fecha de pago según el horario guardado; sin ella, dentro de 30 días.
                val today = LocalDate.now()
                // Reads the saved schedule again rather than the fields being edited.
                val schedule = scheduleRepo.get(userId)
                val dueDate = if (schedule != null) {
                    // The search starts tomorrow, so a payday falling today is not taken as the
                    // due date. With no result, the due date is 30 days away.
                    PaydayCalculator.nextPayday(schedule, today.plusDays(1)) ?: today.plusDays(30)
                } else {
                    today.plusDays(30)
                }

                // Promedios por ranura solo para quincenal con ambos días definidos.
                val slotAvg = if (
                    schedule != null && schedule.type == "biweekly" &&
                    schedule.dayOfMonth1 != null && schedule.dayOfMonth2 != null
                ) {
                    // The !! operators follow the null checks in the condition above.
                    PaydaySlotAverageCalculator.averages(
                        dated, schedule.dayOfMonth1!!, schedule.dayOfMonth2!!, LocalDate.now(),
                    )
                } else {
                    0.0 to 0.0
                }
                // A result of 0.0 for either slot means that slot has no data, and the scaling
                // below then splits evenly.
                val (avg1, avg2) = slotAvg
                // Con ambas ranuras con datos, el ingreso es el de una sola quincena, elegido
                // según la cercanía de dueDate a cada día de pago.
                if (slotAvg.first > 0.0 && slotAvg.second > 0.0) {
                    // Example with days 15 and 30 and a due date on the 14th: |14-30|=16 is not
                    // less than |14-15|=1, so income takes slotAvg.second. Ties also go to the
                    // second value.
                    income = if (
                        abs(dueDate.dayOfMonth - schedule!!.dayOfMonth2!!) <
                        abs(dueDate.dayOfMonth - schedule.dayOfMonth1!!)
                    ) {
                        slotAvg.first
                    } else {
                        slotAvg.second
                    }
                    // isNextIncome is true only while income holds the single-payday figure; a
                    // recalculation that falls back to the window average sets it back to false.
                    isNextIncome = true
                } else {
                    isNextIncome = false
                }

                // Los recurrentes divididos se reparten en proporción a cada ranura; sin datos,
                // mitad y mitad.
                val avgTotal = avg1 + avg2
                val scale1: Double
                val scale2: Double
                // Example: avg1 600 and avg2 400 give scales 0.6 and 0.4. Any non-biweekly
                // schedule has both averages at 0.0, so it always gets 0.5 and 0.5.
                if (avg1 <= 0.0 || avg2 <= 0.0) { scale1 = 0.5; scale2 = 0.5 } else {
                    scale1 = avg1 / avgTotal; scale2 = avg2 / avgTotal
                }
                val scaled = RecurringCommitmentCalculator.expandSplitRecurring(recurring, scale1, scale2)
                // Only recurring amounts falling between today and dueDate count as committed.
                committed = RecurringCommitmentCalculator.committedAmount(scaled, today, dueDate)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("MoneyLog", "No se pudo calcular la proyección", LogSafe.of(e))
                projError = "No se pudo calcular la proyección."
            }
        }

        // Decimotercer mes: recalcula el próximo pago con el schedule EN VIVO (lo que estás
        // escribiendo, no lo guardado).
        LaunchedEffect(receivesDecimo, decimoConQuincena, type, day1, day2, rounding, anchorDate) {
            // Turning the switch off clears both values, which hides the estimate block
            // immediately.
            if (!receivesDecimo) {
                nextDecimoPartida = null
                estimatedDecimoAmount = 0.0
                return@LaunchedEffect
            }
            try {
                // receivesDecimo is fixed to true because this point is reached only while the
                // switch is on.
                val liveSchedule = com.zenlara.app.data.model.PaymentSchedule(
                    userId = userId,
                    type = type,
                    dayOfMonth1 = day1.toIntOrNull(),
                    dayOfMonth2 = day2.toIntOrNull(),
                    weekendRounding = rounding,
                    anchorDate = anchorDate.ifBlank { null },
                    receivesDecimo = true,
                    decimoConQuincena = decimoConQuincena,
                )
                val partida = DecimoTercerMesCalculator.proximaPartida(liveSchedule, LocalDate.now())
                // Historial desde el inicio de la ventana de la partida.
                val historyStart = DecimoTercerMesCalculator.partidaWindow(partida).first
                    .atStartOfDay(ZoneId.systemDefault()).toInstant()
                // History is loaded from the start of the partida window rather than from the
                // average window.
                val history = expenseRepo.getPaydayHistory(userId, historyStart)
                val dated = history.map { Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() to it.amount }
                // Both values are assigned only after the history loads. If a step fails, the
                // previous estimate stays on screen.
                nextDecimoPartida = partida
                estimatedDecimoAmount = DecimoTercerMesCalculator.estimatedAmount(dated, partida)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { /* Estimado es aproximado; no bloqueamos el toggle. */ }
        }
    }

    val strings = LocalStrings.current

    // Validation stops at the first failing rule and sets error. Only input that passes every rule
    // reaches the coroutine that saves.
    fun save() {
        val d1 = day1.toIntOrNull()
        // Every type except "flexible" and "biweekly_weekday" needs day1. For example, a monthly
        // schedule with day1 empty parses to null and is rejected.
        if (type != "flexible" && type != "biweekly_weekday" && (d1 == null || d1 !in 1..31)) {
            error = "El día debe estar entre 1 y 31."
            return
        }
        // Only "biweekly" needs a second day, and it must lie in the same 1..31 range.
        if (type == "biweekly") {
            val d2 = day2.toIntOrNull()
            if (d2 == null || d2 !in 1..31) {
                error = "El segundo día debe estar entre 1 y 31."
                return
            }
        }
        if (type == "biweekly_weekday" && anchorDate.isBlank()) {
            error = "Elige una fecha de pago real."
            return
        }
        // The save runs in the composition scope, so it is cancelled if the screen leaves
        // composition first.
        scope.launch {
            try {
                // A message left by an earlier failed attempt is cleared before the new attempt.
                error = null
                // Fields that do not apply to the chosen type are stored as null, so day values
                // kept in state after a type switch are not persisted. weekendRounding is stored
                // for every type.
                val schedule = PaymentSchedule(
                    userId = userId,
                    type = type,
                    dayOfMonth1 = if (type == "monthly" || type == "biweekly") day1.toIntOrNull() else null,
                    dayOfMonth2 = if (type == "biweekly") day2.toIntOrNull() else null,
                    weekendRounding = rounding,
                    incomeAverageWindowMonths = averageWindow,
                    anchorDate = if (type == "biweekly_weekday") anchorDate else null,
                    receivesDecimo = receivesDecimo,
                    decimoConQuincena = decimoConQuincena,
                )
                scheduleRepo.save(schedule)
                MoneyLogToast.saved(context)
                // onSaved runs only after the repository call and the toast have completed without
                // an exception.
                onSaved()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(e))
                error = "No se pudo guardar."
            }
        }
    }

    MoneyLogFormCard(modifier = Modifier.padding(horizontal = 24.dp)) {
        // Tipo de horario de pago.
        Text(strings.paymentTypeHeader, color = MoneyLogPrimaryDeep, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Switching type leaves day1, day2 and anchorDate in state, so switching back restores the
        // earlier inputs.
        MoneyLogSegmentedControl(
            options = listOf("monthly" to strings.periodMonthly, "biweekly" to strings.periodBiweekly, "biweekly_weekday" to strings.periodBiweeklyWeekday, "flexible" to strings.flexibleIncomeLabel),
            selected = type,
            onSelect = { type = it },
        )
        Spacer(Modifier.height(16.dp))

        if (type == "flexible") {
            Text("Para quien no cobra en fechas fijas (independiente, comisiones, varios clientes). No hay día de pago en el calendario: anotas cada ingreso cuando llega.", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
        }

        if (type == "monthly" || type == "biweekly") {
            // The picker returns an Int, which is stored back as text to match the state's form.
            MoneyLogDayPicker(strings.paymentDay1Label, day1.toIntOrNull(), { day1 = it.toString() }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }
        if (type == "biweekly") {
            MoneyLogDayPicker(strings.paymentDay2Label, day2.toIntOrNull(), { day2 = it.toString() }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }
        if (type == "biweekly_weekday") {
            Text(strings.paymentAnchorDateLabel, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            MoneyLogPrimaryButton(
                text = if (anchorDate.isBlank()) strings.paymentChooseAnchorDateButton else DateText.of(anchorDate, strings.locale),
                onClick = { showAnchorDatePicker = true },
            )
            Spacer(Modifier.height(12.dp))
            if (showAnchorDatePicker) {
                // La fecha guardada (si es válida) abre el selector ya marcada.
                val initialMillis = try {
                    // The Material 3 DatePicker works in UTC milliseconds, so UTC midnight is used
                    // here and in the conversion on confirm. A date then round-trips without
                    // shifting by the device time zone. A blank or malformed anchorDate yields
                    // null and opens the picker with nothing selected.
                    LocalDate.parse(anchorDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                } catch (_: Exception) {
                    null
                }
                // The picker state lives only while the dialog is shown, so each opening starts
                // again from anchorDate.
                val pickerState = rememberDatePickerState(initialSelectedDateMillis = initialMillis)
                DatePickerDialog(
                    onDismissRequest = { showAnchorDatePicker = false },
                    confirmButton = {
                        TextButton(onClick = {
                            pickerState.selectedDateMillis?.let {
                                // If nothing is selected, OK just closes the dialog and leaves
                                // anchorDate unchanged.
                                anchorDate = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()
                            }
                            showAnchorDatePicker = false
                        }) { Text(strings.okButton) }
                    },
                    dismissButton = {
                        TextButton(onClick = { showAnchorDatePicker = false }) { Text(strings.cancelButton) }
                    },
                ) {
                    DatePicker(state = pickerState)
                }
            }
        }
        if (type == "monthly" || type == "biweekly") {
            Text(strings.weekendRoundingHeader, color = MoneyLogPrimaryDeep, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            MoneyLogSegmentedControl(
                options = listOf("backward" to strings.roundingBackward, "forward" to strings.roundingForward, "none" to strings.roundingNone),
                selected = rounding,
                onSelect = { rounding = it },
            )
            Spacer(Modifier.height(16.dp))
        }

        // error is shown inline here in addition to its toast.
        error?.let { Text(it); Spacer(Modifier.height(8.dp)) }

        // Ventana del promedio: 3/6/12 meses con su explicación.
        Spacer(Modifier.height(16.dp))
        Text(strings.paymentAverageWindowLabel, color = MoneyLogPrimaryDeep, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // This selection is the key of the projection effect, so tapping an option triggers a
        // recalculation.
        MoneyLogSegmentedControl(options = listOf(3 to "3", 6 to "6", 12 to "12"), selected = averageWindow, onSelect = { averageWindow = it })
        Spacer(Modifier.height(8.dp))
        Text(
            text = strings.paymentAverageWindowExplanation.replace("{months}", averageWindow.toString()),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))

        // Sin proyección (showProjection=false) solo queda el botón de guardar.
        if (!showProjection) {
            MoneyLogPrimaryButton(text = strings.saveButton, onClick = { save() })
            // Returning from the card lambda skips the projection and thirteenth-month UI. The
            // effects that fill them were not started either, because they sit under the same
            // showProjection check.
            return@MoneyLogFormCard
        }

        // Proyección: calculada sobre el horario guardado y la ventana actual.
        projError?.let { Text(it); Spacer(Modifier.height(8.dp)) }
        // The single-payday label is used only when both slot averages had data in the last
        // calculation.
        val incomeLabel = if (isNextIncome)
            "Ingreso de esta quincena (promedio de ${averageWindow} meses)"
        else
            strings.paymentAverageIncomeLabel.replace("{months}", averageWindow.toString())
        Text("$incomeLabel: ${MoneyFormat.signed(income)}")
        Text("${strings.paymentCommittedLabel}: ${MoneyFormat.signed(committed)}")
        // Example: income 1000 and committed 350 show 650 available. The result can be negative,
        // which is why it is formatted as signed.
        Text(
            "${strings.paymentAvailableLabel}: ${MoneyFormat.signed(income - committed)}",
            color = MoneyLogPrimaryDeep,
            fontWeight = FontWeight.Bold,
        )

        // Decimotercer mes: switch opcional y, si está activo, en qué día se paga.
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = receivesDecimo,
                onCheckedChange = { receivesDecimo = it },
            )
            Text(
                strings.decimoTercerMesHeader,
                modifier = Modifier.padding(start = 4.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (receivesDecimo) {
            Spacer(Modifier.height(4.dp))
            Text("¿Qué día te lo pagan?", style = MaterialTheme.typography.bodySmall)
            MoneyLogSegmentedControl(
                options = listOf(false to "El 15", true to if (type == "biweekly") "Con la quincena" else "Con tu pago de ese mes"),
                selected = decimoConQuincena,
                onSelect = { decimoConQuincena = it },
            )
        }
        // Copying the delegated state into a local val allows the smart cast to non-null inside
        // the block below.
        val partidaDate = nextDecimoPartida
        if (partidaDate != null) {
            Spacer(Modifier.height(8.dp))
            Text(strings.decimoTercerMesNextPartida.replace("{date}", DateText.withWeekday(partidaDate, strings.locale)))
            Text(
                "${strings.decimoTercerMesEstimateLabel}: ${MoneyFormat.signed(estimatedDecimoAmount)}",
                color = MoneyLogPrimaryDeep,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                strings.decimoTercerMesExplanation,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(16.dp))
        // This button is reached only when showProjection is true. Otherwise the early return
        // above shows a save button instead.
        MoneyLogPrimaryButton(text = strings.saveButton, onClick = { save() })
    }
}
