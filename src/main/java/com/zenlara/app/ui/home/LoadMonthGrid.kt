package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState
import com.zenlara.app.accounts.CountableExpenses
import com.zenlara.app.accounts.YaEnElSaldo
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.format.OrigenConNombre
import com.zenlara.app.home.DailyBalanceCalculator
import com.zenlara.app.home.DayBalance
import com.zenlara.app.payday.CoberturaDeVacaciones
import com.zenlara.app.payday.DecimoTercerMesCalculator
import com.zenlara.app.payday.PaydayCalculator
import com.zenlara.app.payday.SalariosImportados
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.recurring.PartesDeRecurrente
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.recurring.VariableRecurringAmount
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.math.abs

/**
 * Arma los datos del calendario del mes: días proyectados, salarios por
 * día, día base del saldo, saldo diario, movimientos por revisar, día
 * del décimo, pagos cubiertos por vacaciones y días de pago.
 */
internal suspend fun CoroutineScope.loadMonthGrid(
    month: YearMonth,
    account: Account?,
    expenses: List<Expense>,
    accounts: List<Account>,
    recurring: List<RecurringExpense>,
    porMes: Map<String, Map<YearMonth, Double>>,
    partes: PaydaySlotShares.Shares,
    activeSchedule: PaymentSchedule?,
    scopeIsPersonal: Boolean,
    projectedDays: MutableState<Set<LocalDate>>,
    projectedIncomeByDay: MutableState<Map<LocalDate, Double>>,
    transactionsStart: MutableState<LocalDate?>,
    dailyBalances: MutableState<Map<LocalDate, DayBalance>>,
    uncategorizedByDay: MutableState<Map<LocalDate, Int>>,
    annualBonusDay: MutableState<LocalDate?>,
    coveredPayments: MutableState<Set<LocalDate>>,
    incomeDays: MutableState<Set<LocalDate>>
) {
    val monthStart = month.atDay(1)
    val monthEnd = month.atEndOfMonth()

    // With a selected account its own expenses are used as they are; otherwise only those counted
    // by CountableExpenses over the given accounts.
    val monthly = if (account != null) expenses.filter { it.accountId == account.id } else CountableExpenses.of(expenses, accounts)

    val signedTxs = monthly.map { Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() to if (it.type == "income") it.amount else -it.amount }.toMutableList()
    // Taken before any projected entries are appended, so future slots and estimated salaries
    // never move the balance base day earlier or later.
    val firstTx = signedTxs.minOfOrNull { it.first }

    // La cuenta más antigua del alcance (o la seleccionada).
    val creadaMin = (account?.let { listOf(it) } ?: accounts).mapNotNull { YaEnElSaldo.creadaEl(it) }.minOrNull()
    val today = LocalDate.now()
    val projected = mutableSetOf<LocalDate>()

    val salaryByDay = monthly
        .filter { it.source == "payday" && it.type == "income" }
        .groupBy { Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() }
        .mapValues { (_, v) -> v.sumOf { it.amount } }
        .toMutableMap()

    val active = VariableRecurringAmount.applyTo(recurring, porMes, month).filter { it.active }
    val scoped = if (account != null) {
        active.filter { it.accountId == account.id }
    } else {
        val ids = accounts.mapNotNull { it.id }.toSet()
        active.filter {
            val id = it.accountId
            // Sin cuenta: solo entra en el alcance personal.
            if (id == null) scopeIsPersonal else id in ids
        }
    }

    // Un cobro recurrente futuro se proyecta en el calendario, salvo las
    // partes ya cubiertas por cobros ligados, o si ese día ya hay un gasto
    // registrado con un monto parecido (±10 %).
    val cargoChecker = CobrosPorConfirmar.ligados(monthly)
    for (rec in scoped) {
        val slots = PartesDeRecurrente.delMes(rec, month, partes)
        val cubiertas = PartesDeRecurrente.cubiertas(rec, slots, cargoChecker[rec.id] ?: emptyList())
        for (slot in slots) {
            if (slot.fecha in cubiertas) continue
            val fecha = slot.fecha
            val yaEsta = monthly.any {
                // A slot counts as already recorded within 10 % plus one cent; for a slot of
                // 100.00, an expense that day between 89.99 and 110.01 suppresses it.
                it.type == "expense" && Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() == fecha &&
                    abs(it.amount - slot.monto) <= slot.monto * 0.10 + 0.01
            }
            // Past slots are never projected, even when nothing matching was recorded.
            if (fecha.isBefore(today)) continue
            if (yaEsta) continue
            signedTxs.add(fecha to -slot.monto); projected += fecha
        }
    }

    val vacaciones = CoberturaDeVacaciones.deMovimientos(expenses)

    // Salarios futuros del mes: se estiman con el promedio de los salarios
    // importados de la misma mitad del mes en los últimos cuatro meses.
    if (activeSchedule != null && scopeIsPersonal) {
        val salaryHistory = SalariosImportados.historial(expenses, activeSchedule)
        val histMax = salaryHistory.maxByOrNull { it.occurredAt }
        val histAcct = histMax?.accountId
        // Con una cuenta seleccionada, solo si es la del último salario importado.
        val showForThisAccount = account == null || account.id == histAcct

        if (showForThisAccount) {
            // Starting at the later of the month start and today keeps past paydays out of the
            // estimate; in a past month the first payday found is already after monthEnd and the
            // loop ends at once.
            var cursor = maxOf(monthStart, today)
            while (true) {
                val payday = PaydayCalculator.nextPayday(activeSchedule, cursor)
                if (payday == null || payday.isAfter(monthEnd)) break

                // A payday that already has an imported salary is not estimated again.
                val exist = salaryHistory.any { Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() == payday }
                val isPrimera = payday.dayOfMonth <= 15

                val recientes = salaryHistory.filter {
                    val d = Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate()
                    val otherIP = d.dayOfMonth <= 15
                    // Only salaries from the same half of the month (day 15 or earlier versus
                    // after) and strictly after the date four months before the payday are
                    // averaged.
                    otherIP == isPrimera && d.isAfter(payday.minusMonths(4))
                }
                val cubierto = CoberturaDeVacaciones.cubiertoPor(activeSchedule, payday, vacaciones) != null

                // Without recent salaries in that half there is no estimate, so the payday is left
                // empty instead of projected as zero.
                if (!exist && !cubierto && recientes.isNotEmpty()) {
                    signedTxs.add(payday to recientes.map { it.amount }.average())
                    projected += payday
                    // Replaces any imported total for that day, so the income shown matches the
                    // projected amount.
                    salaryByDay[payday] = recientes.map { it.amount }.average()
                }

                // Advancing one day past the payday keeps nextPayday from returning the same date
                // again.
                cursor = payday.plusDays(1)
            }
        }
    }

    projectedDays.value = projected
    projectedIncomeByDay.value = salaryByDay
    // Cancellation checkpoint after the projected states are published and before the balance and
    // the rest of the month are computed.
    ensureActive()

    // Día base del saldo: el primer movimiento o la creación de la cuenta,
    // lo que sea anterior.
    transactionsStart.value = listOfNotNull(firstTx, creadaMin).minOrNull()

    // The starting balance is the selected account's initial balance, or the sum over all accounts
    // in scope.
    val runningBalance = account?.initialBalance ?: accounts.sumOf { it.initialBalance }
    // signedTxs holds income as positive and every other type as negative, plus the projected
    // charges and salaries.
    val pasadoDiario = DailyBalanceCalculator.dailyBalances(signedTxs, monthStart, monthEnd, runningBalance)
    dailyBalances.value = pasadoDiario.associateBy { it.date }

    // && binds tighter than ||, so an item marked needsReview counts even when it has a category;
    // items from named sources never count.
    val sinCat = monthly.filter { (it.categoryId == null && it.recurringExpenseId == null || it.needsReview) && it.source !in OrigenConNombre.fuentes }

    uncategorizedByDay.value = sinCat.groupingBy { Timestamps.parse(it.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate() }.eachCount()

    // The bonus start date is only looked up in April, August and December, and only when the
    // schedule receives it.
    annualBonusDay.value = if (activeSchedule != null && activeSchedule.receivesDecimo && month.monthValue in setOf(4, 8, 12)) {
        DecimoTercerMesCalculator.fechaDePartida(activeSchedule, month.year, month.monthValue)
    } else null

    // Pagos cubiertos por vacaciones que caen dentro del mes.
    coveredPayments.value = if (activeSchedule != null && vacaciones.isNotEmpty()) {
        // Each coverage may reach paydays outside this month; only dates within
        // monthStart..monthEnd are kept.
        vacaciones
            .flatMap { (desde, n) -> CoberturaDeVacaciones.pagosCubiertos(activeSchedule, desde, n) }
            .filter { it >= monthStart && it <= monthEnd }
            .toSet()
    } else emptySet()

    // Días de quincena del mes para marcarlos en el calendario con un
    // rombo. Solo se pinta si hay una configuración de salario activa.
    incomeDays.value = if (activeSchedule != null) {
        val result = mutableSetOf<LocalDate>()
        var cursor = monthStart
        while (true) {
            // A null payday means the schedule yields no further dates and ends the scan.
            val date = PaydayCalculator.nextPayday(activeSchedule, cursor) ?: break
            if (!date.isAfter(monthEnd)) {
                result.add(date)
                cursor = date.plusDays(1)
            } else {
                break
            }
        }
        result
    } else emptySet()
}
