/*
 * Renders the body of one home-screen list item from top to bottom: a load error, a battery notice
 * gated on the notification-listener setting, fixed banners, a scope tab row, pending recurring
 * charges, a calendar card, a monthly distribution card and a history hint. The constructor takes
 * snapshots computed by the caller together with MutableState holders and repositories shared with
 * it. Calling the instance as a composable reads those holders to decide what to show, and passes
 * the same holders down to handlers and section builders that can write back into them. The
 * companion parses account creation dates, which set the start date for each recurring charge.
 */
package com.zenlara.app.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.home.HomeScope
import com.zenlara.app.i18n.Strings
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.tour.TourState
import com.zenlara.app.tour.tourAnchor
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogTabRow
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate

/**
 * The MutableState parameters are the caller's own holders rather than copies, so any write made
 * through them by the handlers built below also changes the caller's state.
 */
internal class HomeScreenItemContent(
    private val scopes: List<HomeScope>,
    private val activeScope: HomeScope,
    private val scopedAccounts: List<Account>,
    private val onCobroConOtroMonto: (CobrosPorConfirmar.Pendiente) -> Unit,
    private val tourState: TourState,
    private val sortedExpenses: List<Expense>,
    private val strings: Strings,
    private val loadError: MutableState<String?>,
    private val context: Context,
    private val selectedScope: MutableState<HomeScope>,
    private val recurrentes: MutableState<List<RecurringExpense>>,
    private val allExpenses: MutableState<List<Expense>>,
    private val descartados: MutableState<Set<String>>,
    private val accounts: MutableState<List<Account>>,
    private val partes: MutableState<PaydaySlotShares.Shares>,
    private val scope: CoroutineScope,
    private val expenseRepository: ExpenseRepository,
    private val userId: String,
    private val categoryRepository: CategoryRepository,
    private val accountRepository: AccountRepository,
    private val categories: MutableState<List<Category>>,
    private val nombresDeRecurrentes: MutableState<Map<String, String>>,
    private val firstRefreshDone: MutableState<Boolean>,
    private val calendarRefreshTrigger: MutableState<Int>,
    private val showingCached: MutableState<Boolean>,
    private val scopedExpenses: List<Expense>,
    private val loading: MutableState<Boolean>,
    private val selectedDay: MutableState<LocalDate?>,
    private val selectedIsPayday: MutableState<Boolean>,
    private val selectedDayAccountId: MutableState<String?>,
    private val hasHierarchy: Boolean,
    private val donutSlices: List<DonutSlice>,
    private val allSlicesSorted: List<DonutSlice>,
    private val totalBalance: Double,
    private val showChildCategories: MutableState<Boolean>,
    private val selectedCategory: MutableState<Category?>,
    private val showAllCategories: MutableState<Boolean>
) {
    // The item scope parameter is not read here. Children of the column appear in the order they
    // are emitted, spaced 12dp apart.
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        loadError.value?.let { err ->
            Text(
                err,
                Modifier.padding(horizontal = 16.dp),
            )
        }
        // El aviso de batería sin restricción solo se muestra si el
        // NotificationListener de la app figura como activo en system settings.
        val whitelist =
            remember {
                // The secure setting is a string listing the enabled listener components, and a
                // substring match on the package name counts as enabled. A missing setting returns
                // null, which yields false. Because remember has no keys, the check runs once
                // while this item stays in composition, so a change made in system settings shows
                // only after the item is recomposed from scratch.
                val s = android.provider.Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
                s?.contains(context.packageName) == true
            }
        if (whitelist) {
            com.zenlara.app.ui.components.BateriaSinRestriccion(
                Modifier.padding(horizontal = 12.dp),
            )
        }
        com.zenlara.app.ui.components.VersionNueva(
            Modifier.padding(horizontal = 12.dp),
        )
        com.zenlara.app.ui.components.ActivarLecturaAutomatica(
            Modifier.padding(horizontal = 12.dp),
        )
        // The tab row appears only when there are at least two scopes; with a single scope a 4dp
        // spacer takes its place. The selection lambda is remembered without keys, so the same
        // instance, which writes the tapped scope into selectedScope, is reused on every
        // recomposition.
        if (scopes.size > 1) {
            MoneyLogTabRow(scopes, activeScope, HomeScopeLabel, remember { { s: HomeScope -> selectedScope.value = s } })
        } else {
            Spacer(Modifier.height(4.dp))
        }

        // ===== Cobros por confirmar (recurrentes sin match en el mes) =====
        // Scoped por activeScope para que el rail del club solo muestre
        // recurrentes de cuentas del club y el de Personal solo de las personales.
        val pendientes =
            remember(recurrentes.value, allExpenses.value, descartados.value, activeScope, scopedAccounts, accounts.value, partes.value) {
                // The list is recomputed only when a remember key changes; keys compare by
                // equality, so a new but equal list does not trigger it. Accounts whose id is null
                // are dropped from the scope set.
                val idsScope = scopedAccounts.mapNotNull { it.id }.toSet()
                // The earliest creation date across all accounts, not just the scoped ones, serves
                // as a fallback start date. It is null when no account has a parseable date.
                val fechaPrimeraCuenta = accounts.value.mapNotNull { creationDate(it) }.minOrNull()
                // empezo gives each recurring charge its start date: the creation date of its own
                // account if that account is found and its date parses, otherwise the earliest
                // account date, possibly null.
                CobrosPorConfirmar.pendientes(
                    recurrentes =
                        recurrentes.value.filter { r ->
                            if (r.accountId != null) {
                                // A charge tied to an account is kept only when that account
                                // belongs to the active scope.
                                idsScope.contains(
                                    r.accountId,
                                )
                            } else {
                                // A charge with no account shows only under the Personal scope, so
                                // club scopes never list it.
                                activeScope is HomeScope.Personal
                            }
                        },
                    gastos = allExpenses.value,
                    hoy = LocalDate.now(),
                    descartados = descartados.value,
                    empezo = { r ->
                        creationDate(accounts.value.firstOrNull { it.id == r.accountId }) ?: fechaPrimeraCuenta
                    },
                    partes = partes.value,
                )
            }
        // The card is omitted entirely when nothing is pending. Because descartados is also a
        // remember key above, any write DescartarCobro makes to that set causes pendientes to be
        // recomputed on the next composition.
        if (pendientes.isNotEmpty()) {
            CobrosPorConfirmarCard(
                pendientes = pendientes,
                onSeCobro =
                    AnotarCobroHandler(
                        scope = scope,
                        expenseRepository = expenseRepository,
                        userId = userId,
                        context = context,
                        allExpenses = allExpenses,
                        categoryRepository = categoryRepository,
                        accountRepository = accountRepository,
                        categories = categories,
                        accounts = accounts,
                        recurrentes = recurrentes,
                        partes = partes,
                        nombresDeRecurrentes = nombresDeRecurrentes,
                        firstRefreshDone = firstRefreshDone,
                        calendarRefreshTrigger = calendarRefreshTrigger,
                        showingCached = showingCached,
                        loadError = loadError,
                    ),
                onOtroMonto = onCobroConOtroMonto,
                onNoSeCobro = DescartarCobro(context, descartados),
            )
        }

        // ===== Calendario de gastos =====
        MoneyLogFormCard(Modifier.padding(horizontal = 12.dp).tourAnchor("calendar_grid", tourState), 8.dp) {
            // calendarSectionContent returns a content function, which is then called with the
            // card's receiver scope. The card itself carries the calendar_grid tour anchor.
            calendarSectionContent(
                userId = userId,
                scopedExpenses = scopedExpenses,
                scopedAccounts = scopedAccounts,
                activeScope = activeScope,
                loading = loading,
                calendarRefreshTrigger = calendarRefreshTrigger,
                selectedDay = selectedDay,
                selectedIsPayday = selectedIsPayday,
                selectedDayAccountId = selectedDayAccountId,
            )(this)
        }

        // ===== Distribución mensual (jerarquía o donut) =====
        MoneyLogFormCard(Modifier.padding(horizontal = 12.dp), 16.dp, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val donutTotal = donutSlices.sumOf { it.amount }
            // donutSection follows the same pattern: it builds a content function and applies it
            // to the card's scope. It receives the category, selection and loading holders so the
            // section can read and update them.
            donutSection(
                hasHierarchy, donutSlices, allSlicesSorted, strings, totalBalance, activeScope, showChildCategories,
                loading, categories, selectedCategory, showAllCategories, accounts, showingCached, loadError,
            )(this)
        }

        // ===== Movimientos del mes =====
        if (sortedExpenses.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            // With at least one expense, the long-press hint is shown; both branches attach the
            // same history_actions anchor.
            Text(
                strings.homeHistoryLongPressHint,
                style =
                    MaterialTheme.typography.labelSmall,
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .tourAnchor("history_actions", tourState),
            )
        } else {
            // Sin movimientos todavía: el hint se ancla igual para que el
            // spotlight del tour funcione también en cuentas sin gastos.
            Spacer(Modifier.height(4.dp))
            Text(
                strings.homeHistoryEmptyHint,
                style =
                    MaterialTheme.typography.labelSmall,
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .tourAnchor("history_actions", tourState),
            )
        }
    }
    }

    private companion object {
        /**
         * createdAt is cut to its first 10 characters, so a timestamp that has a time part after
         * an ISO date keeps only the date. A null account, a null createdAt or text that does not
         * parse as an ISO date returns null instead of throwing.
         */
        fun creationDate(account: Account?): LocalDate? =
            account?.createdAt?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
    }
}
