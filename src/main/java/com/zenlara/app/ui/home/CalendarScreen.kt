/*
 * Shows a month calendar that pages sideways, with a row of account filter chips above it.
 * CalendarScreen loads recurring expenses, their monthly amounts and the payment schedule: first
 * from the local snapshot cache, then from the repositories. It also loads payday slot shares and
 * the fuel-alert data, and passes all of it to one MonthGrid per pager page. Each MonthGrid waits
 * until accounts, extras and expenses are all resolved, then runs loadMonthGrid off the main
 * thread with its per-month state holders and draws the day cells from them. AutoShrinkAmount fits
 * each amount on one line inside a cell.
 */
package com.zenlara.app.ui.home

import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.local.SnapshotCache
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.model.RecurringExpenseAmount
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.FuelPriceRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.RecurringExpenseAmountRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.data.repository.ReminderSettingsRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.fuel.FuelPriceDirection
import com.zenlara.app.fuel.FuelPriceSchedule
import com.zenlara.app.fuel.FuelPriceTrend
import com.zenlara.app.home.DayBalance
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.PanamaHolidays
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.ui.components.MoneyLogScrollableRow
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import com.zenlara.app.ui.theme.moneyLogWhite

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

/** Aspect ratio de las celdas del calendario. */
private const val CELL_ASPECT_RATIO = 0.82f

/** Página del pager que corresponde al mes actual. */
private const val PAGER_CENTER = 1200

/**
 * Core calendar screen: horizontal-pager of months plus an account
 * selector at the top.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(
    userId: String,
    expenses: List<Expense>,
    expensesLoaded: Boolean,
    accounts: List<Account>,
    accountsResolved: Boolean,
    scopeIsPersonal: Boolean = true,
    refreshTrigger: Any = Unit,
    onDayClick: (LocalDate, hasPayday: Boolean, account: Account?) -> Unit,
) {
    // The context is captured during composition so the effects below can use it for the snapshot
    // cache and the database.
    val context = LocalContext.current
    // The pager has 2400 pages and starts on page 1200, which is the current month, so about 100
    // years can be reached in each direction. For example, page 1203 is three months ahead and
    // page 1199 is last month.
    val pagerState = rememberPagerState(initialPage = PAGER_CENTER, pageCount = { PAGER_CENTER * 2 })
    // This scope belongs to the composition and is used to run the pager's suspend scroll
    // animations from plain click callbacks.
    val scope = rememberCoroutineScope()
    // A null value means "all accounts": the "all" chip is selected and MonthGrid gets no account
    // filter.
    val selectedAccount = remember { mutableStateOf<Account?>(null) }
    // Makes sure the primary account is picked automatically only the first time a non-empty list
    // arrives, so later list updates do not override the user's chip choice.
    var primaryApplied by remember { mutableStateOf(false) }

    // Runs again each time a new accounts list instance arrives.
    LaunchedEffect(accounts) {
        when {
            // First non-empty list: select the primary account. If no account is flagged primary,
            // firstOrNull returns null and the "all" view stays selected.
            !primaryApplied && accounts.isNotEmpty() -> {
                selectedAccount.value = accounts.firstOrNull { it.isPrimary }
                // Set only after a non-empty list, so an early empty emission does not use up the
                // one-time primary selection.
                primaryApplied = true
            }
            // The selected account is no longer in the list, for example because it was deleted.
            // Fall back to the primary account, or to null if none is primary, so the grid never
            // filters by a missing account.
            selectedAccount.value != null && accounts.none { it.id == selectedAccount.value?.id } -> {
                selectedAccount.value = accounts.firstOrNull { it.isPrimary }
            }
        }
    }

    // Starts false so no fuel icons are shown until the reminder settings have been read.
    var fuelMarkerEnabled by remember { mutableStateOf(false) }
    // Maps a change date to its price change. When a date has no entry, the grid shows a neutral
    // icon.
    var fuelChanges by remember { mutableStateOf<Map<LocalDate, FuelPriceTrend.Change>>(emptyMap()) }
    // Recurring expenses, first from the cache and then from the repository. Both write here, and
    // the later write wins.
    var recurring by remember { mutableStateOf<List<RecurringExpense>>(emptyList()) }
    // Nested map in the shape RecurringExpenseAmountRepository.index produces from the flat amount
    // list.
    var recurringAmounts by remember { mutableStateOf<Map<String, Map<YearMonth, Double>>>(emptyMap()) }
    var schedule by remember { mutableStateOf<PaymentSchedule?>(null) }
    // Starts at the even split, so the grid can compute before the real shares load.
    var partes by remember { mutableStateOf<PaydaySlotShares.Shares>(PaydaySlotShares.EVEN) }
    // Gate for MonthGrid's computation. It is set true by either the cache path or the full load,
    // and nothing in this file sets it back to false.
    var extrasResolved by remember { mutableStateOf(false) }

    // Keyed on refreshTrigger too, so a refresh reloads recurring data. Values already shown stay
    // visible while the reload runs.
    LaunchedEffect(userId, refreshTrigger) {
        // Primero el cache local; luego la carga completa.
        try {
            // A missing snapshot leaves cachedRecurring null, which skips the cache path. The keys
            // "recurring", "recurring_amounts" and "schedule" must match the ones the snapshots
            // were written under.
            val cachedRecurring = SnapshotCache.read(
                context, userId, "recurring", ListSerializer(RecurringExpense.serializer()),
            )
            val cachedAmounts = SnapshotCache.read(
                context, userId, "recurring_amounts", ListSerializer(RecurringExpenseAmount.serializer()),
            )
            // The cache is used only when both lists are present, so the grid never mixes cached
            // recurring items with missing amounts.
            if (cachedRecurring != null && cachedAmounts != null) {
                recurring = cachedRecurring
                recurringAmounts = RecurringExpenseAmountRepository.index(cachedAmounts)
                // The schedule snapshot is read on its own and may be null even when both lists
                // exist.
                schedule = SnapshotCache.read(context, userId, "schedule", PaymentSchedule.serializer().nullable)
                // Lets the grid draw from cached data right away instead of waiting for the
                // network or database load below.
                extrasResolved = true
            }
        } catch (e: CancellationException) {
            // Cancellation, for example when the keys change or the screen leaves composition,
            // must propagate rather than be logged as a cache failure.
            throw e
        } catch (e: Exception) {
            // A cache failure is only logged. Execution continues to the full load below.
            Log.w("CalendarScreen", "No se pudo usar el cache del calendario", LogSafe.of(e))
        }
        try {
            // The three loads run at the same time inside one scope. If any of them throws, the
            // others are cancelled and the error reaches the catch below.
            coroutineScope {
                val db = DatabaseProvider.get(context)
                val loadedRecurring = async { RecurringExpenseRepository().getAll(userId) }
                val loadedAmounts = async { RecurringExpenseAmountRepository().getAll(userId) }
                val loadedSchedule = async { PaymentScheduleRepository().get(userId) }
                // The awaits run in order, so if the amounts or schedule load fails after this
                // line, the new recurring list is already set while the other two keep their
                // previous values.
                recurring = loadedRecurring.await()
                recurringAmounts = RecurringExpenseAmountRepository.index(loadedAmounts.await())
                schedule = loadedSchedule.await()
                // Also unlocks the grid when the cache path was skipped, for example on the first
                // launch.
                extrasResolved = true
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown here as well, so a superseded reload stops instead of being
            // reported as an error.
            throw e
        } catch (e: Exception) {
            // On failure, whatever the cache path set stays in place. If the cache path was
            // skipped too, extrasResolved stays false and the month grid never computes.
            Log.e("CalendarScreen", "No se pudieron cargar los recurrentes", LogSafe.of(e))
        }
    }

    // Keyed only on userId, so a refreshTrigger change does not reload the shares or the fuel
    // data.
    LaunchedEffect(userId) {
        // PaydaySlotShares.load turns a failed read into even shares, so the fuel settings below
        // are still loaded.
        partes = PaydaySlotShares.load(userId, ExpenseRepository(DatabaseProvider.get(context)))
        // A failed settings read is treated as "alert off", which hides the fuel icons and skips
        // the price fetch.
        fuelMarkerEnabled = try {
            ReminderSettingsRepository().get(userId).fuelAlertEnabled
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        // When the alert is off, fuelChanges is not fetched and keeps its previous value. The grid
        // does not read it in that case because it checks fuelMarkerEnabled first.
        if (!fuelMarkerEnabled) return@LaunchedEffect
        // A failed price fetch gives an empty map, so change days still get the grey, neutral
        // icon.
        fuelChanges = try {
            FuelPriceTrend.changesByDate(FuelPriceRepository().points(userId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyMap()
        }
    }

    Column {
        // With no accounts there is nothing to filter by, so the chip row is left out entirely.
        if (accounts.isNotEmpty()) {
            val strings = LocalStrings.current
            MoneyLogScrollableRow(
                surfaceColor = moneyLogWhite,
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                // The "all" chip is selected only while selectedAccount is null. Tapping it clears
                // the filter.
                FilterChip(
                    selected = selectedAccount.value == null,
                    onClick = {
                        selectedAccount.value = null
                    },
                    label = {
                        Text(strings.calendarAll)
                    },
                    modifier = Modifier.padding(end = 4.dp),
                )
                // Accounts are matched by id rather than by instance equality, so the chip stays
                // selected when the list is reloaded with new objects.
                accounts.forEach { account ->
                    FilterChip(
                        selected = selectedAccount.value?.id == account.id,
                        onClick = {
                            selectedAccount.value = account
                        },
                        label = {
                            val name = when {
                                // A blank name falls back to the account type with a capital first
                                // letter, for example "savings" becomes "Savings". A null type
                                // gives an empty label.
                                account.name.isNotBlank() -> account.name
                                else -> account.accountType.orEmpty().replaceFirstChar { it.uppercase() }
                            }
                            Text(name)
                        },
                        modifier = Modifier.padding(end = 4.dp),
                        leadingIcon = if (account.isPrimary) {
                            { Text("*", color = moneyLogPrimary) }
                        } else null,
                    )
                }
            }
        }

        // Each page works out its month from its offset to PAGER_CENTER, using the current month
        // at composition time.
        HorizontalPager(state = pagerState) { page ->
            val month = YearMonth.now().plusMonths((page - PAGER_CENTER).toLong())
            // All pages share the same loaded data. Each MonthGrid keeps its own per-month state
            // and filters by the account that is currently selected.
            MonthGrid(
                month = month,
                expenses = expenses,
                recurring = recurring,
                recurringAmounts = recurringAmounts,
                schedule = schedule,
                partes = partes,
                selectedAccount = selectedAccount.value,
                allAccounts = accounts,
                accountsResolved = accountsResolved,
                extrasResolved = extrasResolved,
                expensesLoaded = expensesLoaded,
                scopeIsPersonal = scopeIsPersonal,
                fuelMarkerEnabled = fuelMarkerEnabled,
                fuelChanges = fuelChanges,
                refreshTrigger = refreshTrigger,
                onDayClick = onDayClick,
                onPrevMonth = {
                    scope.launch { pagerState.animateScrollToPage(page - 1) }
                },
                onNextMonth = {
                    scope.launch { pagerState.animateScrollToPage(page + 1) }
                },
            )
        }
    }
}

/**
 * Draws one month. It keeps per-day results in remembered state holders, fills them through
 * loadMonthGrid on Dispatchers.Default once all inputs are resolved, and renders a Sunday-first
 * grid. Each cell shows holiday or payday shading, fuel, vacation and bonus icons, income, net and
 * running balance, and a count of pending items.
 */
@Composable
private fun MonthGrid(
    month: YearMonth,
    expenses: List<Expense>,
    recurring: List<RecurringExpense>,
    recurringAmounts: Map<String, Map<YearMonth, Double>>,
    schedule: PaymentSchedule?,
    partes: PaydaySlotShares.Shares,
    selectedAccount: Account?,
    allAccounts: List<Account>,
    accountsResolved: Boolean,
    extrasResolved: Boolean,
    expensesLoaded: Boolean,
    scopeIsPersonal: Boolean,
    fuelMarkerEnabled: Boolean,
    fuelChanges: Map<LocalDate, FuelPriceTrend.Change>,
    refreshTrigger: Any = Unit,
    onDayClick: (LocalDate, hasPayday: Boolean, account: Account?) -> Unit,
    onPrevMonth: () -> Unit,
    onNextMonth: () -> Unit,
) {
    // Estado del mes, calculado en Dispatchers.Default.
    val monthData = remember(month, selectedAccount) {
        // Keyed on month and account, so switching accounts starts the month empty again until the
        // new computation finishes.
        mutableStateOf<Map<LocalDate, DayBalance>>(emptyMap())
    }
    // Optional cut-off date: days before it do not show the running balance.
    val preSalaryOverride = remember(month, selectedAccount) {
        mutableStateOf<LocalDate?>(null)
    }
    val pendingByDate = remember(month, selectedAccount) {
        mutableStateOf<Map<LocalDate, Int>>(emptyMap())
    }
    // Paydays, the bonus day and vacation coverage are keyed only on month. They keep their
    // previous values across account switches until the next computation writes them.
    val paydaySet = remember(month) {
        mutableStateOf<Set<LocalDate>>(emptySet())
    }
    val bonusDay = remember(month) { mutableStateOf<LocalDate?>(null) }
    val vacationCovered = remember(month) { mutableStateOf<Set<LocalDate>>(emptySet()) }
    // Dates whose amounts are projected rather than recorded. These are drawn in italics with a ↻
    // prefix.
    val projectedDates = remember(month, selectedAccount) {
        mutableStateOf<Set<LocalDate>>(emptySet())
    }
    // Income per date. The grid shows it only on dates that are also in paydaySet.
    val incomeByDate = remember(month, selectedAccount) {
        mutableStateOf<Map<LocalDate, Double>>(emptyMap())
    }

    // A change in any of these keys cancels a computation that is still running and starts a new
    // one, so a stale month is never written after a newer one.
    LaunchedEffect(
        month, selectedAccount, allAccounts, accountsResolved, extrasResolved, expensesLoaded,
        scopeIsPersonal, expenses, recurring, recurringAmounts, schedule, partes, refreshTrigger,
    ) {
        // Sin cuentas, extras y gastos cargados no se calcula el mes.
        if (!accountsResolved || !extrasResolved || !expensesLoaded) return@LaunchedEffect
        // Until all three flags are true, the state holders keep their current contents and the
        // cells show only day numbers and shading.
        try {
            // The month calculation runs on Dispatchers.Default to keep this work off the main
            // thread.
            withContext(Dispatchers.Default) {
                // The state holders are handed to loadMonthGrid alongside the inputs. The cells
                // below only read them.
                loadMonthGrid(
                    month, selectedAccount, expenses, allAccounts, recurring, recurringAmounts, partes, schedule,
                    scopeIsPersonal, projectedDates, incomeByDate, preSalaryOverride, monthData, pendingByDate, bonusDay,
                    vacationCovered, paydaySet,
                )
            }
        } catch (e: CancellationException) {
            // Rethrowing lets a superseded computation stop cleanly instead of being logged as a
            // failure.
            throw e
        } catch (e: Exception) {
            // On failure the holders keep whatever they last held and the grid still draws.
            Log.e("CalendarScreen", "Failed to load month $month", LogSafe.of(e))
        }
    }

    val strings = LocalStrings.current
    Column(modifier = Modifier.padding(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onPrevMonth) { Icon(Icons.Filled.ChevronLeft, contentDescription = null) }
            // The month title uses the app's locale, and its first letter is capitalized for
            // languages that write month names in lowercase.
            Text(
                text = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", strings.locale))
                    .replaceFirstChar { it.titlecase(strings.locale) },
                modifier = Modifier
                    .weight(1f)
                    .padding(8.dp),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
                color = moneyLogPrimaryDeep,
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = onNextMonth) { Icon(Icons.Filled.ChevronRight, contentDescription = null) }
        }

        // Cabeceras de días (DayOfWeek 1..7 → mapear DOM=0, LUN=1, ..., SAB=6).
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Column 0 is Sunday, and columns 1 to 6 are Monday to Saturday.
            for (col in 0..6) {
                // java.time numbers Sunday as 7, so column 0 maps to 7 and every other column maps
                // to itself.
                val javaDow = if (col == 0) 7 else col
                Text(
                    text = DayOfWeek.of(javaDow).getDisplayName(java.time.format.TextStyle.SHORT, strings.locale)
                        .replaceFirstChar { it.titlecase(strings.locale) },
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF9E9E9E),
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // Sunday's value is 7, so 7 % 7 gives 0 leading blanks. A month starting on Wednesday
        // (value 3) gets 3 blanks.
        val firstOfMonth = month.atDay(1)
        // DayOfWeek.value: 1 (Mon) ... 7 (Sun); convert so Sunday is 0.
        val sundayFirstDow = firstOfMonth.dayOfWeek.value % 7
        val daysInMonth = month.lengthOfMonth()
        // Leading blanks plus the days of the month. Trailing blanks are added by the loop below.
        val totalCells = sundayFirstDow + daysInMonth
        // Rounds up to whole weeks. For example, a 31-day month starting on Saturday gives 6 + 31
        // = 37 cells, and (37 + 6) / 7 = 6 rows. A 28-day February starting on Sunday gives 4
        // rows.
        val rows = (totalCells + 6) / 7

        // Dentro de la grilla se ignora la escala de fuente del sistema
        // (fontScale = 1), manteniendo la densidad del dispositivo.
        val outerDensity = LocalDensity.current
        // Keeps the device density but sets fontScale to 1, so a large system font does not
        // overflow the cells, which have a fixed aspect ratio.
        val fixedFontScaleDensity = Density(density = outerDensity.density, fontScale = 1f)
        // This provider wraps only the day rows. The title and the weekday headers above still
        // follow the system font scale.
        CompositionLocalProvider(LocalDensity provides fixedFontScaleDensity) {

        for (row in 0 until rows) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                for (col in 0..6) {
                    // Turns a grid position into a day number. With 3 leading blanks, row 0 column
                    // 0 gives -2, which is a blank, and row 0 column 3 gives day 1.
                    val day = row * 7 + col - sundayFirstDow + 1
                    if (day in 1..daysInMonth) {
                        val date = month.atDay(day)
                        // Null until the month has been computed. In that case the amount area
                        // stays empty.
                        val balance = monthData.value[date]
                        val pending = pendingByDate.value[date] ?: 0
                        val isPayday = date in paydaySet.value
                        // Today is re-read on every composition, so the highlight moves only when
                        // the grid recomposes.
                        val isToday = date == LocalDate.now()
                        val holidayName = PanamaHolidays.holidayName(date)
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(CELL_ASPECT_RATIO)
                                .padding(2.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    when {
                                        // A holiday's shading takes priority over payday shading
                                        // when both fall on the same date.
                                        holidayName != null -> Color(0xFFFFE0B2)
                                        isPayday -> Color(0xFFDCEDC8)
                                        else -> Color.Transparent
                                    },
                                )
                                .border(
                                    width = if (isToday) 2.dp else 1.dp,
                                    color = if (isToday) moneyLogPrimary else Color(0xFFEFEFEF),
                                    shape = RoundedCornerShape(8.dp),
                                )
                                .clickable {
                                    // Passes the account that is selected at click time, where
                                    // null means all accounts, along with whether the date is a
                                    // payday.
                                    onDayClick(date, isPayday, selectedAccount)
                                }
                                .padding(4.dp),
                        ) {
                            // Día de cambio de precio del combustible con el marcador activo.
                            if (fuelMarkerEnabled && FuelPriceSchedule.isChangeDay(date)) {
                                // With no entry for the date, for example when the fetch failed,
                                // direction is null and the icon is grey with a neutral
                                // description.
                                val direction = fuelChanges[date]?.direction
                                Icon(
                                    imageVector = Icons.Filled.LocalGasStation,
                                    contentDescription = when (direction) {
                                        FuelPriceDirection.UP -> "Subio el precio del combustible"
                                        FuelPriceDirection.DOWN -> "Bajo el precio del combustible"
                                        else -> "Cambia el precio del combustible"
                                    },
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(13.dp),
                                    tint = when (direction) {
                                        FuelPriceDirection.UP -> Color(0xFFC62828)
                                        FuelPriceDirection.DOWN -> Color(0xFF2E7D32)
                                        else -> Color(0xFF9E9E9E)
                                    },
                                )
                            }
                            // The vacation icon is drawn at the same top-end corner as the fuel
                            // icon.
                            if (date in vacationCovered.value) {
                                Icon(
                                    imageVector = Icons.Filled.BeachAccess,
                                    contentDescription = "Pago cubierto por las vacaciones",
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(13.dp),
                                    tint = moneyLogPrimary,
                                )
                            }
                            // The bonus icon moves left only to make room for the fuel icon. The
                            // shift of 14dp is the 13dp icon plus 1dp of space.
                            if (date == bonusDay.value) {
                                // Se corre a la izquierda si también está el ícono
                                // de combustible.
                                val hasFuelIcon = fuelMarkerEnabled && FuelPriceSchedule.isChangeDay(date)
                                Icon(
                                    imageVector = Icons.Filled.CardGiftcard,
                                    contentDescription = "Día del décimo",
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(end = if (hasFuelIcon) 14.dp else 0.dp)
                                        .size(13.dp),
                                    tint = moneyLogPrimary,
                                )
                            }
                            Column(modifier = Modifier.fillMaxSize()) {
                                Text(
                                    text = day.toString(),
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = if (isToday) moneyLogPrimaryDeep else Color(0xFF3A3A3A),
                                )
                                // Zona central: ingreso, neto y acumulado, centrados
                                // en el espacio restante.
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxWidth(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    val isProjected = date in projectedDates.value
                                    // Income is looked up only for payday dates, so an income
                                    // entry on any other date is not shown.
                                    val incomeAmount = if (isPayday) incomeByDate.value[date] else null
                                    // Ingreso del día de cobro; ↻ y cursiva marcan montos proyectados.
                                    if (incomeAmount != null) {
                                        // The ↻ prefix and italics mark a projected income.
                                        // Otherwise a plain "+" is used.
                                        AutoShrinkAmount(
                                            text = (if (isProjected) "↻+" else "+") +
                                                MoneyFormat.full(incomeAmount),
                                            color = Color(0xFF2E7D32),
                                            fontWeight = FontWeight.Bold,
                                            fontStyle = if (isProjected) FontStyle.Italic else FontStyle.Normal,
                                        )
                                    }
                                    // The net and running-balance lines need a computed balance.
                                    // The pending dot below does not.
                                    if (balance != null) {
                                        // Neto del día; se oculta si ese día ya muestra un ingreso.
                                        if (balance.netAmount != 0.0 && incomeAmount == null) {
                                            // Shown only when it is non-zero and no income line is
                                            // shown, so a payday cell carries a single top amount.
                                            // A value of 0.0 counts as positive for its sign and
                                            // colour.
                                            val netAmount = balance.netAmount
                                            AutoShrinkAmount(
                                                text = (if (isProjected) "↻" else "") +
                                                    (if (netAmount >= 0.0) "+" else "") +
                                                    MoneyFormat.full(netAmount),
                                                color = if (netAmount >= 0.0) Color(0xFF2E7D32) else Color(0xFFC62828),
                                                fontWeight = FontWeight.Bold,
                                                fontStyle = if (isProjected) FontStyle.Italic else FontStyle.Normal,
                                            )
                                        }
                                        // Acumulado, solo desde la fecha de corte del saldo (si la hay).
                                        val overrideDate = preSalaryOverride.value
                                        // The running balance is shown from the cut-off date
                                        // onward. For example, with a cut-off on the 15th, days 1
                                        // to 14 hide it and the 15th shows it.
                                        if (overrideDate == null || !date.isBefore(overrideDate)) {
                                            AutoShrinkAmount(
                                                text = MoneyFormat.full(balance.cumulativeAmount),
                                                color = Color(0xFFAAAAAA),
                                            )
                                        }
                                    }
                                    // Draws a red dot with the count of pending items, only when
                                    // there is at least one.
                                    if (pending > 0) {
                                        Text(
                                            text = "● $pending",
                                            style = MaterialTheme.typography.labelSmall,
                                            fontWeight = FontWeight.Bold,
                                            color = Color(0xFFC62828),
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Blank filler with the same weight, aspect ratio and padding as a day
                        // cell, so the columns stay aligned in partial weeks.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(CELL_ASPECT_RATIO)
                                .padding(2.dp),
                        )
                    }
                }
            }
        }

        }
    }
}

/**
 * Monto de una línea que se achica un 10% por paso mientras desborde
 * (hasta 6sp) y solo se muestra cuando ya encaja.
 */
@Composable
private fun AutoShrinkAmount(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    fontStyle: FontStyle? = null,
) {
    // Keyed on text, so a new amount starts again at 11sp and hidden instead of keeping a shrunken
    // size.
    var fontSize by remember(text) { mutableStateOf(11.sp) }
    // Stays false while the size is still being adjusted. The alpha below hides these in-between
    // sizes.
    var settled by remember(text) { mutableStateOf(false) }

    // Single line without wrapping, so hasVisualOverflow reports horizontal clipping.
    Text(
        text = text,
        color = color,
        fontWeight = fontWeight,
        fontStyle = fontStyle,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = fontSize),
        modifier = modifier.alpha(if (settled) 1f else 0f),
        onTextLayout = { result ->
            if (result.hasVisualOverflow && fontSize > 6.sp) {
                // Each overflowing layout reduces the size by 10% and triggers a new layout. The
                // sizes go 11, 9.9, 8.91, 8.02, 7.22, 6.50, 5.85sp, and the check stops at 5.85
                // because it is no longer above 6.
                fontSize = fontSize * 0.9f
            } else {
                // Reached when the text fits or the size is at or below 6sp, so text that still
                // overflows at that size is shown clipped.
                settled = true
            }
        },
    )
}
