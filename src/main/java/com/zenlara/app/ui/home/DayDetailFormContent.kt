/*
 * Draws the body of a day's detail sheet inside a caller's Column: a date heading, notices, the
 * day's movements, recurring charges, totals, balances and action buttons, top to bottom. Nearly
 * all data arrives as MutableState holders owned by the caller, so each read here recomposes when
 * the caller or a row changes them. The same holders go down to every DayDetailItem row, which
 * lets a row edit the list, balances or error that this function then shows. The buttons pass
 * their actions to the caller's callbacks, except the off-payroll income button, which sets
 * eligiendoIngresoState to true itself.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.model.SyncStatus
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.fuel.FuelPriceDirection
import com.zenlara.app.fuel.FuelPriceTrend
import com.zenlara.app.i18n.Strings
import com.zenlara.app.ui.components.IconoLinea
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch

/**
 * Cuerpo del formulario principal (fecha, aviso de día feriado, aviso del combustible,
 * cuenta, errores, movimientos del día, saldos y los botones de acción: agregar manual,
 * recurrente, ingreso fuera de nómina, cerrar).
 */
@Composable
internal fun ColumnScope.DayDetailFormContent(
    date: LocalDate,
    strings: Strings,
    holidayName: String?,
    accountId: String?,
    accountsState: MutableState<List<Account>>,
    touchedAccountIds: List<String>,
    showFuelNoteState: MutableState<Boolean>,
    fuelChangeState: MutableState<FuelPriceTrend.Change?>,
    errorState: MutableState<String?>,
    transactionsState: MutableState<List<Expense>>,
    userId: String,
    categoryNamesState: MutableState<Map<String, String>>,
    editingIdState: MutableState<String?>,
    context: android.content.Context,
    editAmountDigitsState: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    repository: ExpenseRepository,
    onChanged: () -> Unit,
    cuentasDelAmbito: Set<String>,
    accountBalancesState: MutableState<Map<String, Double>>,
    globalBalanceState: MutableState<Double?>,
    onAddManual: (LocalDate) -> Unit,
    recurringHereState: MutableState<List<RecurringExpense>>,
    onAddRecurring: () -> Unit,
    eligiendoIngresoState: MutableState<Boolean>,
    dayTotal: Double,
    onDismiss: () -> Unit,
) {
    // The heading puts the weekday in front of the date and formats it with strings.locale, so a
    // change of language changes the heading without changing the date.
    Text(
        DateText.withWeekday(date, strings.locale), style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold, color = moneyLogPrimaryDeep,
    )
    // Día señalado como feriado.
    holidayName?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = moneyLogPrimaryDeep) }
    // Aviso del cambio de precio del combustible: en futuro para días venideros o para hoy
    // antes de las 06:00; en pasado para el resto.
    if (showFuelNoteState.value) {
        // The tense is worked out from the device clock on each recomposition. Yesterday gives
        // false, tomorrow gives true, today at 05:30 gives true since hour 5 is below 6, and today
        // at 06:00 gives false.
        val hoy = LocalDate.now()
        val esPrevio = if (date < hoy) {
            false
        } else if (date != hoy) {
            true
        } else {
            LocalTime.now().hour < 6
        }
        // esPrevio is used only in the null branch. When a known change exists, the wording comes
        // from its direction and does not depend on the date.
        val cambio = fuelChangeState.value
        val (nota, color) = when (cambio?.direction) {
            // The note and the icon share each branch's color, so the fuel icon is tinted to match
            // the text.
            FuelPriceDirection.UP -> "Subió ${MoneyFormat.signed(cambio.delta)} por litro" to Color(0xFFC62828)
            // The delta is negated before formatting, so a delta of -0.30 is formatted as 0.30
            // after "Bajó".
            FuelPriceDirection.DOWN -> "Bajó ${MoneyFormat.signed(-cambio.delta)} por litro" to Color(0xFF2E7D32)
            FuelPriceDirection.SAME -> "El precio del combustible quedó igual" to moneyLogPrimaryDeep
            // A null direction here means there is no change data; only the generic announcement
            // is shown, in future or past tense.
            null ->
                if (esPrevio) "Cambia el precio del combustible" to moneyLogPrimaryDeep
                else "Cambió el precio del combustible" to moneyLogPrimaryDeep
        }
        // The fuel icon sits inline with the note and is vertically centered on it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconoLinea("⛽", size = 16.dp, tint = color, modifier = Modifier.padding(end = 4.dp))
            Text(
                nota,
                style = MaterialTheme.typography.bodySmall,
                color = color,
                fontWeight = if (cambio != null) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
    // Cuenta sobre la que se opera el día.
    accountId?.let { id ->
        accountsState.value.firstOrNull { it.id == id }?.name?.let { nombre ->
            Text("Cuenta: $nombre", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
        }
    }
    // Any error message set in errorState shows here. Rows get the same holder, so an error raised
    // inside a row also appears here.
    errorState.value?.let { Text(it, modifier = Modifier.padding(top = 4.dp)) }

    // Movimientos de este día.
    LazyColumn(
        modifier = Modifier.heightIn(max = 360.dp).padding(top = 8.dp)
    ) {
        // Items without an id are keyed by hashCode. Each row is built from DayDetailItem with the
        // shared states, then invoked with the item scope and the position that indexOf finds for
        // e in the current list.
        items(transactionsState.value, key = { it.id ?: it.hashCode() }) { e ->
            Column {
                DayDetailItem(
                    strings, categoryNamesState, accountsState, userId, accountId, cuentasDelAmbito, date, repository,
                    scope, transactionsState.value, editingIdState, editAmountDigitsState, context, transactionsState,
                    accountBalancesState, globalBalanceState, recurringHereState, errorState, onChanged,
                )(this@items, transactionsState.value.indexOf(e))
            }
        }
    }

    // Gastos recurrentes que caen en esta fecha.
    if (recurringHereState.value.isNotEmpty()) {
        // The section appears only when at least one recurring charge falls on this date.
        Text(
            strings.dayDetailRecurringHeader,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(top = 8.dp)
        )
        for (fijo in recurringHereState.value) {
            // Each recurring charge gets its own card with moneyLogPrimary as the accent.
            MoneyLogCard(Modifier.padding(vertical = 4.dp), moneyLogPrimary) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconoLinea("🔁", size = 16.dp, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(end = 6.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank name falls back to "(sin descripción)", so the bold title line
                        // is never empty.
                        Text(fijo.name.ifBlank { "(sin descripción)" }, fontWeight = FontWeight.Bold)
                        Text(strings.dayDetailRecurringHeader, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                    }
                    // amountText is parsed to cents and divided by 100 for display; for example,
                    // "12.50" becomes 1250 cents and is shown as 12.50. It is always prefixed with
                    // "-".
                    Text("-${MoneyFormat.signed(fijo.amount)}", color = ExpenseColor, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // Total del día.
    if (transactionsState.value.isNotEmpty()) {
        // Only shown when the day has movements. A zero total counts as non-negative and takes
        // IncomeColor.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            Text("Total del día", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(
                if (dayTotal >= 0) MoneyFormat.signed(dayTotal).toString() else "-${MoneyFormat.signed(-dayTotal)}",
                color = if (dayTotal >= 0) IncomeColor else ExpenseColor,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // Saldo de cada cuenta que tocaron los movimientos del día.
    for (accountId in touchedAccountIds) {
        // The loop's accountId shadows the parameter of the same name. Ids with no matching
        // account in accountsState are skipped.
        val cuenta = accountsState.value.firstOrNull { it.id == accountId } ?: continue
        Row(Modifier.fillMaxWidth()) {
            Text("Saldo de ${cuenta.name}", Modifier.weight(1f))
            // An account with no entry in accountBalancesState shows a balance of 0.0 and does not
            // hide its row.
            Text(MoneyFormat.signed(accountBalancesState.value[accountId] ?: 0.0), color = moneyLogPrimaryDeep)
        }
    }
    // Saldo total, si está disponible.
    globalBalanceState.value?.let { total ->
        Row(Modifier.fillMaxWidth()) {
            // The whole row is left out while globalBalanceState is null. Unlike the day total,
            // its color stays moneyLogPrimaryDeep for both signs.
            Text("Saldo total", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(
                if (total >= 0) MoneyFormat.signed(total).toString() else "-${MoneyFormat.signed(-total)}",
                color = moneyLogPrimaryDeep,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // The click passes this sheet's date, so a manual entry starts on the day being viewed.
    MoneyLogPrimaryButton(
        "+ Agregar manual", onClick = { onAddManual(date) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
    )
    // Both secondary buttons below take the full width with a small top gap. The off-payroll
    // income button keeps its click lambda in remember, tied to the state holder, so
    // recompositions reuse the same lambda.
    MoneyLogSecondaryButton(
        strings.dayDetailAddRecurringButton, onClick = onAddRecurring,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
    )
    // Abre la elección de un ingreso fuera de nómina.
    MoneyLogSecondaryButton(
        "+ Ingreso fuera de nómina", onClick = remember(eligiendoIngresoState) { { eligiendoIngresoState.value = true } },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
    )
    // Closing is left entirely to onDismiss, and the states the caller owns are not cleared here.
    MoneyLogSecondaryButton(strings.closeButton, onClick = onDismiss, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
}
