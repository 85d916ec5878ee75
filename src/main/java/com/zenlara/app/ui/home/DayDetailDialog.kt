/*
 * Shows a dialog for one calendar day that lists that day's entries, account balances, recurring
 * items due that day and an optional fuel-price note. Every piece of state is held in a remembered
 * MutableState. The state object, not just its value, is handed to DayDetailFormContent, so edits
 * made there update this composable. refresh() fills the lists and balances from a single read of
 * all visible entries and runs whenever the date changes. Load failures go into loadError, which
 * ToastOnError shows. Boolean flags open the sub-dialogs for income outside payroll.
 */
package com.zenlara.app.ui.home

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.zenlara.app.accounts.AccountBalanceCalculator
import com.zenlara.app.accounts.CountableExpenses
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.FuelPriceRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.data.repository.ReminderSettingsRepository
import com.zenlara.app.fuel.FuelPriceSchedule
import com.zenlara.app.fuel.FuelPriceTrend
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.PanamaHolidays
import com.zenlara.app.recurring.PartesDeRecurrente
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.ToastOnError
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException

val IncomeColor = Color(0xFF2E7D32)
val ExpenseColor = Color(0xFFC62828)

/** Gastos del (ámbito de) una cuenta en una fecha, con saldo y borrado. Sin cuenta: todas. */
@Composable
fun DayDetailDialog(
    userId: String,
    date: LocalDate,
    accountId: String? = null,
    cuentasDelAmbito: Set<String>? = null,
    onDismiss: () -> Unit,
    onAddRecurring: () -> Unit,
    onAddManual: (LocalDate) -> Unit,
    onChanged: () -> Unit = {},
) {
    val context = LocalContext.current
    // Remembered so one repository lives for the whole composition. It is reused by refresh, by
    // PaydaySlotShares.load and by the form content.
    val repo = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val scope = rememberCoroutineScope()
    // Each state is kept both as an object and as a delegated var. The var is for reads and writes
    // here, and the object is for passing to DayDetailFormContent.
    val transactionsState = remember { mutableStateOf<List<Expense>>(emptyList()) }
    var transactions by transactionsState
    val accountsState = remember { mutableStateOf<List<Account>>(emptyList()) }
    var accounts by accountsState
    val categoryNamesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var categoryNames by categoryNamesState
    val accountBalancesState = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    var accountBalances by accountBalancesState
    val globalBalanceState = remember { mutableStateOf<Double?>(null) }
    var globalBalance by globalBalanceState
    // Los recurrentes que caen en esta fecha (descripción/cantidad + crear instancia).
    val recurringDayState = remember { mutableStateOf<List<RecurringExpense>>(emptyList()) }
    var recurringDay by recurringDayState
    val editingIdState = remember { mutableStateOf<String?>(null) }
    var editingId by editingIdState
    val editDigitsState = remember { mutableStateOf("") }
    var editDigits by editDigitsState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState

    // Muestra un toast cuando hay un error de carga.
    ToastOnError(error = loadError)

    // Reads every visible entry once, and the day list, balances and global balance all come from
    // that same list. occurredAt is turned into a local date in the device's default zone, so the
    // day boundary follows the device clock and not UTC.
    suspend fun refresh() {
        val all = repo.getAllVisibleForBalance()
        transactions = all.filter {
            Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() == date &&
                (accountId == null || it.accountId == accountId)
        }
        val accs = AccountRepository().getAllVisible()    // visibles (sin borrados)
        accounts = accs
        // Missing category names only mean labels without names, so the refresh does not fail.
        // CancellationException is rethrown so that coroutine cancellation still reaches the
        // caller.
        categoryNames = try {
            CategoryRepository().getAll(userId).mapNotNull { c -> c.id?.let { it to c.name } }.toMap()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyMap()
        }
        // Each account's balance uses all of its entries, not just this day's, and only those that
        // CountableExpenses.yaOcurrio accepts. Income counts as positive and every other type as
        // negative. For example, an initial balance of 100 with income 50 and an expense of 20
        // passes [50, -20] to currentBalance.
        accountBalances = accs.associate { acc ->
            (acc.id ?: "") to AccountBalanceCalculator.currentBalance(
                acc.initialBalance,
                all.filter {
                    it.accountId == acc.id && CountableExpenses.yaOcurrio(it)
                }.map { if (it.type == "income") it.amount else -it.amount },
            )
        }
        // With cuentasDelAmbito set, only those accounts count toward the total. With it null, all
        // visible accounts count.
        globalBalance = CountableExpenses.totalBalance(
            all, if (cuentasDelAmbito != null) accs.filter { it.id in cuentasDelAmbito } else accs,
        )
        // Only active recurring items are checked. Each one is split into its parts for the month
        // of date using the payday shares. An item appears only if one of its parts falls on this
        // exact date, and its amount is replaced by that part's amount.
        val ym = YearMonth.from(date)
        val shares = PaydaySlotShares.load(userId, repo)
        recurringDay = RecurringExpenseRepository().getAllVisible()
            .filter { it.active }
            .mapNotNull { r ->
                PartesDeRecurrente.delMes(r, ym, shares)
                    .firstOrNull { it.fecha == date }
                    ?.let { r.copy(amount = it.monto) }
            }
    }

    // Keyed on date alone, so choosing another date reloads everything, but a change in accountId
    // or cuentasDelAmbito does not.
    LaunchedEffect(date) {
        try {
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Nunca fallar en silencio: el usuario debe enterarse.
            Log.e("MoneyLog", "No se pudo cargar las transacciones", LogSafe.of(e))
            loadError = "No se pudo cargar las transacciones."
        }
    }

    // Día de cambio de precio de combustible con la alerta activa: nota informativa.
    val esCambio = FuelPriceSchedule.isChangeDay(date)
    // remember(date) resets the alert flag and the price change to their defaults each time the
    // date changes.
    val alertaOn = remember(date) { mutableStateOf(false) }
    val cambio = remember(date) { mutableStateOf<FuelPriceTrend.Change?>(null) }
    // The alert setting is read first, and the price points are fetched only if it is on. Any
    // error just leaves the flag false or the change null, so the note is left out.
    LaunchedEffect(date, esCambio) {
        if (!esCambio) return@LaunchedEffect
        alertaOn.value = try {
            ReminderSettingsRepository().get(userId).fuelAlertEnabled
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        if (!alertaOn.value) return@LaunchedEffect
        cambio.value = try {
            val changes = FuelPriceTrend.changesByDate(
                FuelPriceRepository().points(userId),
            )
            changes[date]
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    // Anotar ingreso fuera de nómina: el usuario elige el tipo (décimo,
    // vacaciones, bono) o la entrada manual del día.
    val elegirOn = remember(date) { mutableStateOf(false) }
    // Only one of these flags is set per choice. Each callback first closes the chooser, then
    // opens its own dialog.
    val decimoOn = remember(date) { mutableStateOf(false) }
    val vacacionesOn = remember(date) { mutableStateOf(false) }
    val bonoOn = remember(date) { mutableStateOf(false) }
    if (elegirOn.value) {
        ElegirIngresoFueraDeNomina(
            date = date,
            onDecimo = { elegirOn.value = false; decimoOn.value = true },
            onVacaciones = { elegirOn.value = false; vacacionesOn.value = true },
            onBono = { elegirOn.value = false; bonoOn.value = true },
            onOtro = { elegirOn.value = false; onAddManual(date) },
            onDismiss = { elegirOn.value = false },
        )
    }
    // The bonus reuses DecimoDialog and differs only by passing source = "bono".
    if (bonoOn.value) {
        DecimoDialog(
            userId = userId, date = date,
            onDismiss = { bonoOn.value = false }, onChanged = onChanged, source = "bono",
        )
    }
    if (vacacionesOn.value) {
        VacacionesDialog(
            userId = userId, date = date,
            onDismiss = { vacacionesOn.value = false }, onChanged = onChanged,
        )
    }
    if (decimoOn.value) {
        DecimoDialog(
            userId = userId, date = date,
            onDismiss = { decimoOn.value = false }, onChanged = onChanged,
        )
    }

    val strings = LocalStrings.current
    // The holiday name for this date, passed to the form content for display.
    val dealDate = PanamaHolidays.holidayName(date)
    // The net total for the day: income is added and every other type is subtracted. For example,
    // income of 30 and an expense of 12 give 18.
    val dayAmount = transactions.sumOf { if (it.type == "income") it.amount else -it.amount }
    // Cuentas tocadas por las transacciones del día, más la cuenta filtrada.
    val touchedAccounts = transactions.mapNotNull { it.accountId }
        .plus(listOfNotNull(accountId))
        .distinct()
    Dialog(onDismissRequest = onDismiss) {
        MoneyLogFormCard {
        // Arguments are passed by position, so their order must match DayDetailFormContent's
        // parameters exactly. cuentasDelAmbito.orEmpty() turns a null scope into an empty set.
        DayDetailFormContent(
            date, strings, dealDate, accountId, accountsState, touchedAccounts, alertaOn, cambio, loadErrorState,
            transactionsState, userId, categoryNamesState, editingIdState, context, editDigitsState, scope, repo,
            onChanged, cuentasDelAmbito.orEmpty(), accountBalancesState, globalBalanceState, onAddManual,
            recurringDayState, onAddRecurring, elegirOn, dayAmount, onDismiss,
        )
        }
    }
}
