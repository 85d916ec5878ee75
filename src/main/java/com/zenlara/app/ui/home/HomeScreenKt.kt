/*
 * Builds the home screen and the history row widgets. HomeScreen keeps its data in remembered
 * MutableState holders. On launch it first shows the local snapshot cache, if complete, and then
 * refreshes through refreshHomeScreen; it refreshes again on later resumes and after dialog
 * changes. From accounts, groups and expenses it derives the active scope, the month's spending
 * per category for the donut, and a sorted, filtered history that pages 20 rows at a time. The
 * same state holders go to HomeScreenItemContent and ExpenseItemContent, so they read and write
 * the state this screen renders. ExpenseHistoryRow draws one history entry with a long-press
 * action panel, and MenuDeFiltro is a chip that opens a menu of filter options.
 */
package com.zenlara.app.ui.home

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zenlara.app.accounts.CountableExpenses
import com.zenlara.app.categories.CategoryRollup
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.local.SnapshotCache
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.home.CategoryBudgetCalculator
import com.zenlara.app.home.HomeScope
import com.zenlara.app.home.HomeScopes
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.income.IncomeAverageCalculator
import com.zenlara.app.joint.FiltroDeMovimientos
import com.zenlara.app.logging.LoadTiming
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.reminder.CobrosDescartados
import com.zenlara.app.summary.Rentabilidad
import com.zenlara.app.tour.TourState
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.theme.MoneyLogPrimary
import io.github.jan.supabase.exceptions.HttpRequestException
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import com.zenlara.app.accounts.TransferPrivacy
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.QuickAddAccountDialog
import com.zenlara.app.ui.settings.QuickAddCategoryDialog
import java.time.format.FormatStyle
import androidx.compose.material3.FilterChip

/**
 * Home screen entry point. userId keys every repository and cache read, groups define the
 * selectable scopes, onAddExpense receives the tapped calendar day, and onIrACuentas receives the
 * account to suggest, or null in the personal scope.
 */
@Composable
fun HomeScreen(
    userId: String,
    groups: List<JointGroup> = emptyList(),
    onAddExpense: (LocalDate) -> Unit = {},
    tourState: TourState = TourState(),
    onIrACuentas: (String?) -> Unit = {},
    /** Cobro con un monto distinto al esperado. */
    onIrACobrar: (CobrosPorConfirmar.Pendiente) -> Unit = {},
) {
    val context = LocalContext.current
    // Repositories are built once per composition with remember, so recomposition never creates
    // new instances; the expense repository is bound to the local database for this context.
    val expenseRepository = remember { ExpenseRepository(DatabaseProvider.get(context)) }
    val categoryRepository = remember { CategoryRepository() }
    val accountRepository = remember { AccountRepository() }
    val scope = rememberCoroutineScope()
    // Each piece of screen state exists twice: as a MutableState holder that is passed to helper
    // composables and refreshHomeScreen, and as a delegated var for local reads and writes. Both
    // point at the same holder, so a write from either side triggers recomposition here.
    val expensesState = remember { mutableStateOf<List<Expense>>(emptyList()) }
    var expenses by expensesState
    val contentLoadingState = remember { mutableStateOf(true) }
    var contentLoading by contentLoadingState
    val accountsState = remember { mutableStateOf<List<Account>>(emptyList()) }
    var accounts by accountsState
    val categoriesState = remember { mutableStateOf<List<Category>>(emptyList()) }
    var categories by categoriesState
    val recurrentesState = remember { mutableStateOf<List<RecurringExpense>>(emptyList()) }
    var recurrentes by recurrentesState
    // Payday slot shares start at PaydaySlotShares.EVEN until refreshHomeScreen, which receives
    // this holder, supplies other values.
    val partesState = remember { mutableStateOf(PaydaySlotShares.EVEN) }
    var partes by partesState
    // nombre de cada recurrente (por id), para etiquetar el detalle del día
    val nombresDeRecurrentesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var nombresDeRecurrentes by nombresDeRecurrentesState

    val firstRefreshDoneState = remember { mutableStateOf(false) }
    var firstRefreshDone by firstRefreshDoneState
    // Starts at 0 and is only handed on to the refresh and item-content helpers; this screen never
    // reads it.
    val calendarRefreshTriggerState = remember { mutableStateOf(0) }
    var calendarRefreshTrigger by calendarRefreshTriggerState
    // Mientras se muestran los datos del caché local, se refresca en segundo plano.
    val showingCachedState = remember { mutableStateOf(false) }
    var showingCached by showingCachedState
    // Último fallo de carga, para avisar con un Toast (solo desde Inicio).
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    // Called on every recomposition with the current loadError, which is null until a load fails.
    ToastOnError(loadError)

    // Acciones sobre cobros del calendario
    val descartadosState = remember { mutableStateOf(CobrosDescartados.todos(context)) }
    var descartados by descartadosState

    // Alcance (personal o grupo) y “agregar recurrente” para un día
    val selectedScopeState = remember { mutableStateOf<HomeScope>(HomeScope.Personal) }
    var selectedScope by selectedScopeState
    // Local only: the day dialogs set it to hand a day over to AddRecurringForDayDialog, and that
    // dialog's dismiss clears it.
    var addingRecurringForDay by remember { mutableStateOf<LocalDate?>(null) }
    // Día seleccionado (para el overlay emergente de “qué se cobra este día”)
    val selectedDayState = remember { mutableStateOf<LocalDate?>(null) }
    var selectedDay by selectedDayState
    val selectedIsPaydayState = remember { mutableStateOf(false) }
    var selectedIsPayday by selectedIsPaydayState
    val selectedDayAccountIdState = remember { mutableStateOf<String?>(null) }
    var selectedDayAccountId by selectedDayAccountIdState

    // Categoría abierta en el detalle y vista de subcategorías en el balance
    val selectedCategoryState = remember { mutableStateOf<Category?>(null) }
    var selectedCategory by selectedCategoryState
    val showChildCategoriesState = remember { mutableStateOf(false) }
    var showChildCategories by showChildCategoriesState

    // mostrar/ocultar todas las categorías del balance (chip del header)
    val showAllCategoriesState = remember { mutableStateOf(false) }
    var showAllCategories by showAllCategoriesState

    // Filtros del historial
    var filtroTipo by remember { mutableStateOf(FiltroDeMovimientos.Tipo.TODOS) }
    var filtroCategoria by remember { mutableStateOf<Category?>(null) }
    var filtroCuenta by remember { mutableStateOf<String?>(null) }

    // Passes the state holders rather than their values, so the refresh works on the same state
    // this screen renders.
    suspend fun refresh() = refreshHomeScreen(
        expenseRepository, userId, context, expensesState, categoryRepository, accountRepository, categoriesState,
        accountsState, recurrentesState, partesState, nombresDeRecurrentesState, firstRefreshDoneState,
        calendarRefreshTriggerState, showingCachedState,
    )

    // Refreshes after resuming or a dialog change only set the generic error and never the offline
    // message.
    suspend fun refreshOrShowError() {
        // CancellationException is rethrown so that, when the screen's coroutine scope is
        // cancelled, the launched refresh stops instead of being reported as a load failure. Every
        // other error maps to the generic message.
        try {
            refresh()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            loadError = "No se pudo cargar el inicio."
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current

    // Vuelve a cargar los datos al regresar (ON_RESUME). El primer ON_RESUME
    // se salta porque la carga inicial ya lo hace en el LaunchedEffect.
    DisposableEffect(lifecycleOwner) {
        // When an observer is added to a lifecycle that is already resumed, it receives a catch-up
        // ON_RESUME at once. Skipping that first event avoids a second load running alongside the
        // LaunchedEffect below.
        var primerPase = true
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) {
                if (primerPase) {
                    primerPase = false
                } else {
                    // Launched in the composition scope, so a refresh still running is cancelled
                    // when HomeScreen leaves composition.
                    scope.launch { refreshOrShowError() }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Runs once when HomeScreen enters composition. It shows the cache first and then performs the
    // network refresh; both phases are timed under the same "Inicio" label.
    LaunchedEffect(Unit) {
        // Lectura inmediata del caché local: si está completo, se muestran los
        // datos enseguida y el skeleton se retira; el refresco continúa abajo.
        try {
            LoadTiming.report("Inicio") {
                val cExp: List<Expense>? = SnapshotCache.read(
                    context, userId, "expenses", ListSerializer(Expense.serializer())
                )
                val cAcc: List<Account>? = SnapshotCache.read(
                    context, userId, "accounts", ListSerializer(Account.serializer())
                )
                val cCat: List<Category>? = SnapshotCache.read(
                    context, userId, "categories", ListSerializer(Category.serializer())
                )
                // The cache is used only when expenses, accounts and categories are all present.
                // If any one is missing, nothing is applied and the skeleton stays until the
                // finally below.
                if (cExp != null && cAcc != null && cCat != null) {
                    expenses = cExp
                    accounts = cAcc
                    categories = cCat
                    showingCached = true
                    contentLoading = false
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // A cache failure is only logged; the refresh still runs and the user sees no message
            // for it.
            Log.w("MoneyLog", "No se pudo usar el cache de Inicio", LogSafe.of(e))
        }
        try {
            LoadTiming.report("Inicio") {
                refresh()
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo cargar el inicio", LogSafe.of(e))
            // Only this first load tells connection failures apart: an HttpRequestException or
            // IOException gets the offline message, and anything else gets the generic one.
            loadError = when (e) {
                is HttpRequestException,
                is IOException -> "Sin conexión. Lo que anotes se guarda y sube cuando vuelva la señal."
                else -> "No se pudo cargar el inicio."
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the skeleton never stays up
            // after the first load ends.
            contentLoading = false
        }
    }

    // Alcance activo del panel (al salir de un grupo, vuelve a personal).
    val scopes = HomeScopes.of(accounts, groups)
    // selectedScope itself is not overwritten. If a group disappears from scopes, the panel shows
    // Personal, and if the group comes back, the stored choice applies again.
    val activeScope = if (selectedScope in scopes) selectedScope else HomeScope.Personal
    // Groups without an id are dropped, so only real ids take part in scoping.
    val groupIds = remember(groups) { groups.mapNotNull { it.id }.toSet() }
    val scopedAccounts = remember(activeScope, accounts, groupIds) {
        HomeScopes.accountsIn(activeScope, accounts, groupIds)
    }

    // Avisa qué cuenta sugerir al entrar a un grupo (la primera de sus
    // cuentas); en personal, null.
    LaunchedEffect(activeScope, scopedAccounts) {
        onIrACuentas(if (activeScope is HomeScope.Group) scopedAccounts.firstOrNull()?.id else null)
    }

    val scopedExpenses = remember(activeScope, accounts, expenses, groupIds) {
        HomeScopes.expensesIn(activeScope, expenses, accounts, groupIds)
    }
    val totalBalance = remember(scopedExpenses, scopedAccounts) {
        CountableExpenses.totalBalance(scopedExpenses, scopedAccounts)
    }

    // Gasto por categoría del mes en curso (expense), para el dona y los totales
    val monthStart = LocalDate.now().withDayOfMonth(1)
    // A movement counts only if its local date is on or after monthStart, its type is "expense"
    // and CountableExpenses.yaOcurrio accepts it.
    val monthExpenses = remember(scopedExpenses, monthStart) {
        scopedExpenses.filter { e ->
            val d = Timestamps.parse(e.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate()
            !d.isBefore(monthStart) && e.type == "expense" && CountableExpenses.yaOcurrio(e)
        }
    }
    val allCategories = categories
    // Roots are categories without a parent. Leaves are categories that no other category names as
    // parent. With root A (children B, C) and root D with no children, the roots are A and D and
    // the leaves are B, C and D, so D appears in both views.
    val mainCategories = allCategories.filter { it.parentCategoryId == null }
    // Categorías sin subcategorías propias (hojas del árbol).
    val childCategories = allCategories.filter { c ->
        allCategories.none { it.parentCategoryId == c.id }
    }
    val hasSubcategories = allCategories.any { it.parentCategoryId != null }
    // Las categorías de negocios quedan fuera del dona.
    val personalNoSum = Rentabilidad.idsDeTodosLosNegocios(allCategories)
    // The child view is used only when some subcategory exists; otherwise the toggle has no
    // effect.
    val recipientsVisible = if (showChildCategories && hasSubcategories) childCategories else mainCategories
    // Categories without an id, or whose id is in the business set above, produce no slice.
    // Spending rolls up over CategoryRollup.spendCategoryIds, so a parent's slice also counts its
    // descendants' expenses when the rollup includes them.
    val slices = recipientsVisible.filter { it.id !in personalNoSum }.mapNotNull { cat ->
        val catId = cat.id ?: return@mapNotNull null
        val spendIds = CategoryRollup.spendCategoryIds(cat, allCategories)
        val spent = monthExpenses.filter { it.categoryId in spendIds }.sumOf { it.amount }
        // Sin gasto, la categoría solo aparece si su presupuesto es del alcance activo.
        val belongsToScope = when (activeScope) {
            is HomeScope.Personal -> cat.groupId == null
            is HomeScope.Group -> cat.groupId == activeScope.id
        }
        // A category with spending always gets a slice. With zero spending it needs a budget limit
        // and the active scope: a budgeted group category at 0 spent is left out in Personal. The
        // remaining budget is computed for a monthly window.
        if (spent != 0.0 || (cat.budgetLimit != null && belongsToScope)) {
            DonutSlice(
                catId,
                cat.name,
                spent,
                CategoryBudgetCalculator.remaining(spent, cat.budgetLimit, cat.budgetPeriod, "monthly"),
            )
        } else null
    }
    // donutSlices, the result of DonutSlices.fold, drives the donut and the color and share
    // lookups in the category detail. categoryDonutSlices keeps every unfolded slice.
    val donutSlices = DonutSlices.fold(slices)
    // Todas las categorías (sin agrupar), de mayor a menor gasto.
    val categoryDonutSlices = slices
        .sortedWith(compareByDescending<DonutSlice> { it.amount })

    // Historial: todos los movimientos, más recientes primero
    val strings = LocalStrings.current
    // A category with a null id is stored under the empty-string key; when keys repeat, the last
    // category wins.
    val categoryNames = allCategories.associate { (it.id ?: "") to it.name }
    // Each timestamp is parsed once and paired with its expense before sorting, which avoids
    // parsing inside the comparator. The result is recomputed only when scopedExpenses changes.
    val sortedExpenses = remember(scopedExpenses) {
        scopedExpenses
            .map { it to Timestamps.parse(it.occurredAt) }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    // El historial pagina de a FILAS_DEL_HISTORIAL filas; vuelve a la primera
    // página al cambiar los filtros o el alcance.
    var filasVisibles by remember(filtroTipo, filtroCategoria, filtroCuenta, activeScope) {
        mutableStateOf(FILAS_DEL_HISTORIAL)
    }

    // Historial filtrado (tipo / categoría / cuenta)
    val historialFiltrado = remember(sortedExpenses, filtroTipo, filtroCategoria, filtroCuenta, allCategories) {
        // A category filter is widened to its rollup ids, so picking a parent also matches
        // movements filed under the ids its rollup includes.
        FiltroDeMovimientos.filtrar(
            movimientos = sortedExpenses,
            mes = null,
            persona = null,
            cuenta = filtroCuenta,
            tipo = filtroTipo,
            categorias = filtroCategoria
                ?.let { CategoryRollup.spendCategoryIds(it, allCategories) },
        )
    }
    // Used only to choose between the filter-specific empty message and the general one.
    val filtroActivo = filtroTipo != FiltroDeMovimientos.Tipo.TODOS
        || filtroCategoria != null || filtroCuenta != null

    LazyColumn {
        // ===== item 1: encabezado y resumen del balance =====
        item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp)
            ) {
                // HomeScreenItemContent returns a function that is invoked here with the
                // LazyItemScope as receiver. The whole balance header is one lazy item.
                HomeScreenItemContent(
                    scopes, activeScope, scopedAccounts, onIrACobrar, tourState, sortedExpenses, strings, loadErrorState,
                    context, selectedScopeState, recurrentesState, expensesState, descartadosState, accountsState,
                    partesState, scope, expenseRepository, userId, categoryRepository, accountRepository, categoriesState,
                    nombresDeRecurrentesState, firstRefreshDoneState, calendarRefreshTriggerState, showingCachedState,
                    scopedExpenses, contentLoadingState, selectedDayState, selectedIsPaydayState,
                    selectedDayAccountIdState, hasSubcategories, donutSlices, categoryDonutSlices, totalBalance,
                    showChildCategoriesState, selectedCategoryState, showAllCategoriesState,
                )(this@item)
            }
        }

        // ===== Historial: filtro =====
        if (sortedExpenses.isNotEmpty()) {
            item {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                ) {
                    // Título + filtro (tipo / categoría / cuenta)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            strings.history,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                        FiltrosDelHistorial(
                            tipo = filtroTipo,
                            onTipo = { filtroTipo = it },
                            categorias = allCategories,
                            categoria = filtroCategoria,
                            onCategoria = { filtroCategoria = it },
                            cuentas = scopedAccounts,
                            cuenta = filtroCuenta,
                            onCuenta = { filtroCuenta = it },
                        )
                    }
                    // Reached when filters remove every movement. Without an active filter,
                    // historyEmpty is shown instead.
                    if (historialFiltrado.isEmpty()) {
                        Text(
                            if (filtroActivo) "Ningún movimiento con ese filtro."
                            else strings.historyEmpty,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(vertical = 32.dp),
                        )
                    }
                }
            }
        }

        // Lista plana (más reciente arriba), solo la página visible
        val historialVisible = historialFiltrado.take(filasVisibles)
        // Items are addressed by position, with no key. The ExpenseItemContent receiver is built
        // with the visible list and the shared state holders, and Content(index) draws one row.
        items(historialVisible.size) { index ->
            with(
                ExpenseItemContent(
                    historialVisible, strings, userId, categoryNames, nombresDeRecurrentesState, accountsState,
                    categoriesState, scope, expenseRepository, context, expensesState, categoryRepository,
                    accountRepository, recurrentesState, partesState, firstRefreshDoneState,
                    calendarRefreshTriggerState, showingCachedState, loadErrorState,
                )
            ) { Content(index) }
        }

        // Más filas de a tandas.
        val faltantes = historialFiltrado.size - filasVisibles
        if (faltantes > 0) {
            item {
                OutlinedButton(
                    onClick = { filasVisibles += FILAS_DEL_HISTORIAL },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                ) {
                    Text(
                        "Ver más " +
                            "(${faltantes.coerceAtMost(FILAS_DEL_HISTORIAL)} " +
                            "de $faltantes restantes)",
                    )
                }
            }
        }
    }

    // Detalle de un día del mes: lo cobrado, lo gastado y lo recurrente pactado
    selectedDay?.let { day ->
        if (selectedIsPayday) {
            PaydayDialog(
                userId = userId,
                day = day,
                onDismiss = { selectedDay = null },
                onAddRecurring = {
                    addingRecurringForDay = day
                    selectedDay = null
                },
                onAddExpense = { _ ->
                    selectedDay = null
                    onAddExpense(day)
                },
                onChanged = {
                    scope.launch { refreshOrShowError() }
                },
            )
        } else DayDetailDialog(
            userId = userId,
            date = day,
            accountId = selectedDayAccountId,
            cuentasDelAmbito = scopedAccounts.mapNotNull { it.id }.toSet(),
            onDismiss = { selectedDay = null },
            onAddRecurring = {
                addingRecurringForDay = day
                selectedDay = null
            },
            onAddManual = { _ ->
                selectedDay = null
                onAddExpense(day)
            },
            onChanged = {
                scope.launch { refreshOrShowError() }
            },
        )
    }

    // Detalle de una categoría del balance
    selectedCategory?.let { cat ->
        if (cat.id != null) {
            val spendIds = CategoryRollup.spendCategoryIds(cat, allCategories)
            val gastoMes = monthExpenses.filter { it.categoryId in spendIds }.sumOf { it.amount }
            // Income is taken from scopedExpenses. It keeps only the lower month bound and applies
            // the yaOcurrio check, as monthExpenses does.
            val ingresoMes = scopedExpenses
                .filter { it.categoryId in spendIds && it.type == "income" && CountableExpenses.yaOcurrio(it)
                    && !Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate().isBefore(monthStart)
                }
                .sumOf { it.amount }
            // Income minus spending for the month; with 500 in and 320 out the balance is 180.
            val restanteMes = ingresoMes - gastoMes
            // Gasto de la categoría sumado por mes, para el promedio mensual.
            val gastoPorMes = expenses
                .filter { it.categoryId in spendIds && it.type == "expense" }
                .map { Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() to it.amount }
                .groupBy { it.first.withDayOfMonth(1) }
                .map { (mes, montos) -> mes to montos.sumOf { it.second } }
            // The monthly history is built from the full expenses list, not scopedExpenses, across
            // every month. Each expense-type movement falls into the first day of its local month,
            // and the per-month sums plus today's date go to IncomeAverageCalculator.average.
            val promedioMensual = IncomeAverageCalculator.average(gastoPorMes, LocalDate.now())
            // -1 when the category has no entry in donutSlices; the dialog then uses the primary
            // color and no share.
            val indice = donutSlices.indexOfFirst { it.categoryId == cat.id }
            val totalDona = donutSlices.sumOf { it.amount }
            CategoryDetailDialog(
                categoryName = cat.name,
                categoryColor = if (indice >= 0) DonutPalette.colorFor(donutSlices[indice], indice) else MoneyLogPrimary,
                monthlySpend = gastoMes,
                monthlyIncome = ingresoMes,
                balance = restanteMes,
                sixMonthAverage = promedioMensual,
                shareOfTotal = if (indice >= 0 && totalDona > 0.0) {
                    // Percentage of the donut total: 150 spent out of 600 gives 25.0.
                    donutSlices[indice].amount / totalDona * 100.0
                } else null,
                onDismiss = { selectedCategory = null },
            )
        }
    }

    // Alta de un recurrente para el día elegido del calendario
    addingRecurringForDay?.let { day ->
        AddRecurringForDayDialog(
            userId = userId,
            dayOfMonth = day.dayOfMonth,
            onDismiss = { addingRecurringForDay = null },
        )
    }
}

/**
 * Page size of the history list and the step of each "Ver más" tap.
 */
private const val FILAS_DEL_HISTORIAL = 20

/**
 * Each helper below only reads or writes the value of the MutableState it receives, with no other
 * logic.
 */
private fun readDate(state: MutableState<LocalDate>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>) = state.value

private fun readSelectedDate(state: MutableState<LocalDate>) = state.value

private fun readExpenses(state: MutableState<List<Expense>>) = state.value

private fun readCategories(state: MutableState<List<Category>>) = state.value

private fun readAccounts(state: MutableState<List<Account>>) = state.value

private fun readCategory(state: MutableState<Category>) = state.value

private fun readEnabled(state: MutableState<Boolean>) = state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>) = state.value

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readScope(state: MutableState<HomeScope>) = state.value

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpen(state: MutableState<Boolean>) = state.value

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPending(state: MutableState<Boolean>) = state.value

private fun writePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readQuery(state: MutableState<String>) = state.value

private fun readCount(state: MutableState<Int>) = state.value

private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readLabels(state: MutableState<Map<String, String>>) = state.value

private fun readRecurring(state: MutableState<List<RecurringExpense>>) = state.value

private fun readSelectedIds(state: MutableState<Set<String>>) = state.value

private fun readShares(state: MutableState<PaydaySlotShares.Shares>) = state.value

/**
 * Top-level, so it is created once and keeps the system zone and default locale that apply at that
 * moment.
 */
private val historyDateFormatter =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault())

/**
 * Compact row for one entry in the expense history. Long-press opens the actions
 * (category, account, description, edit, delete); tap closes them. Income amounts
 * render in green, expenses in red.
 */
@Composable
fun ExpenseHistoryRow(
    expense: Expense,
    viewerId: String,
    categoryName: String,
    categories: List<Category>,
    accounts: List<Account>,
    accountName: String?,
    canDelete: Boolean,
    onCategorize: (String, String) -> Unit,
    onSetAccount: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onSetMerchant: (String, String) -> Unit,
    onSplit: (Expense, List<Pair<String, Double>>) -> Unit,
) {
    // These flags are remembered without a key, so they belong to the row's position in
    // composition and not to a particular expense.
    var expanded by remember { mutableStateOf(false) }
    var creatingCategory by remember { mutableStateOf(false) }
    var creatingAccount by remember { mutableStateOf(false) }
    var categoryMenuExpanded by remember { mutableStateOf(false) }
    var accountMenuExpanded by remember { mutableStateOf(false) }
    var editingMerchant by remember { mutableStateOf(false) }
    // Keyed by expense id: the draft restarts from the stored merchant, or empty, only when the
    // row shows a different expense.
    var merchantDraft by remember(expense.id) { mutableStateOf(expense.merchant ?: "") }
    var splitting by remember { mutableStateOf(false) }
    val s = localStrings.current
    val isIncome = expense.type == "income"
    // The color and the +/- sign depend only on the type, so any type other than "income" is shown
    // as an outgoing movement.
    val amountColor = if (isIncome) Color(0xFF2E7D32) else Color(0xFFC62828)
    // Falls back to the raw timestamp when it can't be parsed.
    val date = try {
        // Any parse or format error is caught, so a malformed timestamp still renders the row
        // instead of failing composition.
        Timestamps.parse(expense.occurredAt)
            .atZone(ZoneId.systemDefault())
            .format(historyDateFormatter)
    } catch (_: Exception) {
        expense.occurredAt
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .combinedClickable(
                onClick = { if (expanded) expanded = false },
                onLongClick = { expanded = true },
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text(
                    text = categoryName,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Transfer description, when present: newlines collapsed to spaces
                // and clipped to 60 characters. Omitted otherwise.
                val description = TransferPrivacy.descriptionFor(expense, viewerId)
                    ?.replace('\n', ' ')
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { if (it.length > 60) it.take(60).trimEnd() + "…" else it }
                // When there is no description, only the date is shown; otherwise it reads
                // "description · date".
                val line = listOfNotNull(description, date).joinToString(" · ")
                Text(
                    text = line,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The sign is prefixed from the type, so the amount is formatted on its own after it.
            Text(
                text = "${if (isIncome) "+" else "-"}${MoneyFormat.signed(expense.amount)}",
                color = amountColor,
                style = MaterialTheme.typography.titleSmall,
                softWrap = false,
                maxLines = 1,
            )
        }
        // The action panel shows the category and account pickers, description editing, the edit
        // dialog trigger and, when allowed, delete.
        if (expanded) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    MoneyLogPrimaryButton(
                        text = s.classifyButton,
                        onClick = { categoryMenuExpanded = true },
                    )
                    DropdownMenu(
                        expanded = categoryMenuExpanded,
                        onDismissRequest = { categoryMenuExpanded = false },
                    ) {
                        // Each option closes the menu and the panel before calling onCategorize.
                        // If the expense or category id is null, the lambda returns after closing
                        // and nothing is reported.
                        categories.forEach { category ->
                            DropdownMenuItem(
                                text = { Text(category.name) },
                                onClick = {
                                    categoryMenuExpanded = false
                                    expanded = false
                                    onCategorize(expense.id ?: return@DropdownMenuItem, category.id ?: return@DropdownMenuItem)
                                },
                            )
                        }
                        // Opens the quick-create dialog; the panel stays expanded until a category
                        // is created or the dialog is dismissed.
                        DropdownMenuItem(
                            text = { Text(s.categoryCreateNew) },
                            onClick = {
                                categoryMenuExpanded = false
                                creatingCategory = true
                            },
                        )
                    }
                }
                if (creatingCategory) {
                    // A newly created category is applied to this expense at once; a missing id on
                    // either side skips the callback.
                    QuickAddCategoryDialog(
                        userId = viewerId,
                        onDismiss = { creatingCategory = false },
                        onCreated = { created ->
                            creatingCategory = false
                            expanded = false
                            onCategorize(expense.id ?: return@QuickAddCategoryDialog, created.id ?: return@QuickAddCategoryDialog)
                        },
                    )
                }
                Box(modifier = Modifier.weight(1f)) {
                    // Shows the current account name when there is one, otherwise the generic
                    // picker label.
                    MoneyLogPrimaryButton(
                        text = accountName ?: s.accountPickerButton,
                        onClick = { accountMenuExpanded = true },
                    )
                    DropdownMenu(
                        expanded = accountMenuExpanded,
                        onDismissRequest = { accountMenuExpanded = false },
                    ) {
                        accounts.forEach { account ->
                            DropdownMenuItem(
                                text = { Text(account.name) },
                                onClick = {
                                    accountMenuExpanded = false
                                    expanded = false
                                    onSetAccount(expense.id ?: return@DropdownMenuItem, account.id ?: return@DropdownMenuItem)
                                },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text(s.accountCreateNew) },
                            onClick = {
                                accountMenuExpanded = false
                                creatingAccount = true
                            },
                        )
                    }
                }
                if (creatingAccount) {
                    // Same flow as the category quick-create: a created account is assigned at
                    // once if both ids exist.
                    QuickAddAccountDialog(
                        userId = viewerId,
                        onDismiss = { creatingAccount = false },
                        onCreated = { created ->
                            creatingAccount = false
                            expanded = false
                            onSetAccount(expense.id ?: return@QuickAddAccountDialog, created.id ?: return@QuickAddAccountDialog)
                        },
                    )
                }
            }
            // The description and edit buttons are hidden while the description editor is open, so
            // only one editing path shows at a time.
            if (!editingMerchant) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // "Edit description" when one is set, "Add description" otherwise.
                    val descriptionLabel = if (expense.merchant.isNullOrBlank()) {
                        s.expenseDescriptionAddButton
                    } else {
                        s.expenseDescriptionEditButton
                    }
                    MoneyLogPrimaryButton(
                        text = descriptionLabel,
                        modifier = Modifier.weight(1f),
                        onClick = { editingMerchant = true },
                    )
                    // This button opens EditExpenseDialog through the splitting flag; the dialog
                    // returns chunks that go to onSplit with the original expense.
                    MoneyLogPrimaryButton(
                        text = s.editExpenseButton,
                        modifier = Modifier.weight(1f),
                        onClick = { splitting = true },
                    )
                }
            }
            if (editingMerchant) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp),
                ) {
                    OutlinedTextField(
                        value = merchantDraft,
                        onValueChange = { merchantDraft = it },
                        placeholder = { Text(s.expenseDescriptionLabel) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // With a null id the save returns before closing, so the editor stays
                        // open. The draft is sent exactly as typed, untrimmed and possibly blank.
                        TextButton(onClick = {
                            onSetMerchant(expense.id ?: return@TextButton, merchantDraft)
                            editingMerchant = false
                            expanded = false
                        }) { Text(s.saveButton) }
                        // Cancel closes the editor but keeps merchantDraft, so reopening it for
                        // the same expense shows the unsaved text.
                        TextButton(onClick = {
                            editingMerchant = false
                            expanded = false
                        }) { Text(s.cancelButton) }
                    }
                }
            }
            if (canDelete) {
                Row(modifier = Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.End) {
                    // onDelete runs before the panel collapses; with a null id neither happens.
                    IconButton(onClick = { onDelete(expense.id ?: return@IconButton); expanded = false }) {
                        Icon(Icons.Default.Delete, contentDescription = s.deleteExpenseContentDescription)
                    }
                }
            }
        }
    }

    // Drawn outside the Card, so it does not depend on the panel; confirming closes both before
    // reporting the chunks.
    if (splitting) {
        EditExpenseDialog(
            expense = expense,
            userId = viewerId,
            categories = categories,
            onDismiss = { splitting = false },
            onConfirm = { chunks ->
                splitting = false
                expanded = false
                onSplit(expense, chunks)
            },
        )
    }
}

// Filter chip that opens a dropdown menu of options; picking one runs its action and closes the menu.
@Composable
internal fun MenuDeFiltro(
    texto: String,
    activo: Boolean,
    opciones: List<Pair<String, () -> Unit>>
) {
    // Open state is local to each chip, so opening one filter menu does not affect another.
    var abierto by remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(end = 6.dp)) {
        // activo only sets the chip's selected look; every tap opens the menu.
        FilterChip(
            selected = activo,
            onClick = { abierto = true },
            label = { Text("$texto ▾") }
        )
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Options keep their list order, and each option's action runs before the menu closes.
            opciones.forEach { (etiqueta, accion) ->
                DropdownMenuItem(
                    text = { Text(etiqueta) },
                    onClick = {
                        accion()
                        abierto = false
                    }
                )
            }
        }
    }
}
