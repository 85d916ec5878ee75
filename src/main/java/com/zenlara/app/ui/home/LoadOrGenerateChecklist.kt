/*
 * Fills the payday dialog's state for one date. It finds the next payday and gathers the active
 * recurring expenses, loans, informal debts and savings goals that fall before it. It turns them
 * into checklist candidates, and either reuses the list already stored for that date or stores the
 * candidates on first load. It then sets the accounts, any payday income or vacation movement of
 * that day, and each account's reach until the next payday. Results go into the MutableState
 * parameters one after another, so a failure part way leaves the earlier ones set.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.RecurringExpenseAmountRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.data.repository.SavingsGoalRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.AlcanceDeCuenta
import com.zenlara.app.payday.ChecklistCandidate
import com.zenlara.app.payday.CoberturaDeVacaciones
import com.zenlara.app.payday.OrdenDeLaLista
import com.zenlara.app.payday.PaydayCalculator
import com.zenlara.app.payday.PaydayChecklistGenerator
import com.zenlara.app.payday.SobresDelPago
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.recurring.RecurringProvisioningPlan
import com.zenlara.app.recurring.VariableRecurringAmount
import com.zenlara.app.reminder.CobrosDescartados
import com.zenlara.app.savings.GoalProgress
import com.zenlara.app.savings.SavingsSuggestionCalculator
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException

/** Clave de edición del ingreso del pago: no es id de un ítem de la lista. */
internal const val paydayIncomeSavingsKey = "payday_income"

/** Mes como se guarda en `year_month` (yyyy-MM). */
internal fun YearMonth.toStorageKey(): String = toString()

/**
 * Carga la lista guardada del día de pago o, si no hay, la genera de lo pendiente hasta el
 * siguiente pago (recurrentes, préstamos, deudas y metas de ahorro), y llena el estado del
 * diálogo. Un fallo se loguea y queda en [error].
 */
internal suspend fun loadOrGenerateChecklistSafely(
    date: LocalDate,
    userId: String,
    expenseRepository: ExpenseRepository,
    context: Context,
    checklistRepository: PaydayChecklistRepository,
    recordedAmounts: MutableState<Map<String, Map<YearMonth, Double>>>,
    variableToday: MutableState<Set<String>>,
    cuentaDelPago: MutableState<String?>,
    cuentasParaElegir: MutableState<List<Account>>,
    cuentaIngresoSel: MutableState<String?>,
    paydayExpense: MutableState<Expense?>,
    itemNames: MutableState<Map<String, String>>,
    cobranAntes: MutableState<Set<String>>,
    prioridadDeDeuda: MutableState<Map<String, String>>,
    slotSharesFromHistory: MutableState<Boolean>,
    recurringToday: MutableState<List<RecurringExpense>>,
    ingresoEsperado: MutableState<Double>,
    vacacionesDeHoy: MutableState<Expense?>,
    cubiertoPorVacaciones: MutableState<LocalDate?>,
    provisioning: MutableState<RecurringProvisioningPlan.Plan?>,
    tarjetaGuarda: MutableState<Double>,
    transferidoA: MutableState<Map<String, Double>>,
    fechaSiguientePago: MutableState<LocalDate?>,
    alcances: MutableState<Map<String, Pair<Double, List<AlcanceDeCuenta.Cobro>>>>,
    items: MutableState<List<PaydayChecklistItem>>,
    error: MutableState<String?>,
) {
    try {
        val zona = ZoneId.systemDefault()
        val mes = YearMonth.from(date)
        // The schedule can be null. The next payday, the period count for goals and the vacation
        // coverage all depend on it.
        val schedule = PaymentScheduleRepository().get(userId)
        // Sin calendario, el siguiente pago se toma a medio mes.
        val siguiente = schedule?.let { PaydayCalculator.nextPayday(it, date.plusDays(1)) } ?: date.plusDays(15)
        // The search starts the day after date, so a payday on date itself is not returned as the
        // next one. This date is the exclusive end of the period used below.
        fechaSiguientePago.value = siguiente
        val shares = PaydaySlotShares.load(userId, expenseRepository, today = date)
        slotSharesFromHistory.value = shares.fromHistory

        // Recurrentes con el monto del mes (el anotado, o el promedio si es variable).
        recordedAmounts.value = RecurringExpenseAmountRepository().byExpenseAndMonth(userId)
        // Inactive expenses and those without an id are dropped before the month's amounts are
        // applied.
        val recurrentes = VariableRecurringAmount.applyTo(
            RecurringExpenseRepository().getAll(userId).filter { it.active && it.id != null }, recordedAmounts.value, mes,
        )
        recurringToday.value = CobrosPorConfirmar.deHoy(recurrentes, date)
        // These are the days from date up to the day before siguiente: date on the 15th and
        // siguiente on the 30th give the 15th to the 29th. If siguiente is not after date, the
        // list is empty.
        val lapso = generateSequence(date) { it.plusDays(1) }.takeWhile { it.isBefore(siguiente) }.toList()
        // Only the day of the month is compared, so an expense on day 5 counts as due before
        // payday whenever any day in lapso is a 5th.
        val antes = recurrentes.filter { r -> lapso.any { it.dayOfMonth == r.dayOfMonth } }
        cobranAntes.value = antes.mapNotNull { it.id }.toSet()
        // A loan qualifies only when it is active, has an id, is not payroll deducted and has a
        // payment above zero. The sum of these payments goes into the provisioning plan.
        val prestamos = LoanRepository().getAll(userId)
            .filter { it.status == "active" && it.id != null && !it.payrollDeducted && (it.paymentAmount ?: 0.0) > 0.0 }
        provisioning.value = RecurringProvisioningPlan.forPayday(
            recurrentes, date, siguiente, shares.first, prestamos.sumOf { it.paymentAmount ?: 0.0 },
        )
        val deudas = InformalDebtRepository().getAll(userId)
        prioridadDeDeuda.value = deudas.mapNotNull { d -> d.id?.let { it to d.priority } }.toMap()
        val goalRepo = SavingsGoalRepository()
        // Goals without an id are skipped. LocalDate.parse throws on a target date not in ISO
        // form, which sends the whole load to the error branch.
        val metas = goalRepo.getAll(userId).mapNotNull { g ->
            g.id?.let { GoalProgress(it, g.name, g.priority, g.targetAmount, LocalDate.parse(g.targetDate), goalRepo.contributedSoFar(it)) }
        }
        // The !! cannot throw: both lists were filtered to non-null ids, and a loan's payment had
        // to be above zero. A loan adds half its payment, so 800 becomes 400. Goal items with no
        // positive amount are dropped.
        val candidatos = antes.map { ChecklistCandidate("recurring", it.id!!, it.name, it.amount) } +
            prestamos.map { ChecklistCandidate("loan", it.id!!, it.name, it.paymentAmount!! / 2) } +
            PaydayChecklistGenerator.debtItems(deudas, emptyMap(), 2.0, siguiente.minusDays(1)) +
            PaydayChecklistGenerator.goalItems(
                SavingsSuggestionCalculator.suggestions(metas, date) { desde, hasta ->
                    PaydayCalculator.periodsBetween(schedule, desde, hasta, 15)
                },
            ).filter { it.amount > 0.0 }
        itemNames.value = candidatos.associate { it.itemRefId to it.name }

        var guardados = checklistRepository.getForPayday(userId, date.toString())
        // Candidates are stored only when nothing is saved for this date. Once a list exists, it
        // is reused as stored, even if the candidates have changed since.
        if (guardados.isEmpty() && candidatos.isNotEmpty()) {
            // amount and sugerido start equal. The list is read back after insertion so items
            // carry the stored rows.
            checklistRepository.insertAll(candidatos.map {
                PaydayChecklistItem(userId = userId, paydayDate = date.toString(), itemType = it.itemType,
                    itemRefId = it.itemRefId, amount = it.amount, sugerido = it.amount)
            })
            guardados = checklistRepository.getForPayday(userId, date.toString())
        }
        // This must run after cobranAntes and prioridadDeDeuda are set, and before transferidoA
        // and variableToday, which read items.
        items.value = OrdenDeLaLista.ordenar(guardados, cobranAntes.value, prioridadDeDeuda.value)
        transferidoA.value = SobresDelPago.porCuenta(items.value)
        // Variables que cobran hoy y aún no tienen monto del mes: su monto real se cierra hoy.
        val variables = recurringToday.value
            .filter { VariableRecurringAmount.isEstimate(it, recordedAmounts.value[it.id].orEmpty(), mes) }
            .mapNotNull { it.id }
        // This holds checklist item ids, not recurring expense ids, and items without an id are
        // left out.
        variableToday.value = items.value.filter { it.itemType == "recurring" && it.itemRefId in variables }.mapNotNull { it.id }.toSet()

        // Cuentas, la nómina ya guardada de este pago y las vacaciones.
        cuentasParaElegir.value = AccountRepository().getAllVisible()
        cuentaDelPago.value = cuentasParaElegir.value.firstOrNull()?.id
        val movimientos = expenseRepository.getAllForBalance(userId)
        val delDia = movimientos.filter { Timestamps.parse(it.occurredAt).atZone(zona).toLocalDate() == date }
        // When no payday income exists for the day, ingresoEsperado and cuentaIngresoSel keep
        // whatever they held before.
        paydayExpense.value = delDia.firstOrNull { it.type == "income" && it.source == "payday" }
        paydayExpense.value?.let {
            ingresoEsperado.value = it.amount
            cuentaIngresoSel.value = it.accountId
        }
        vacacionesDeHoy.value = delDia.firstOrNull { it.source == "vacaciones" }
        cubiertoPorVacaciones.value = schedule?.let {
            CoberturaDeVacaciones.cubiertoPor(it, date, CoberturaDeVacaciones.deMovimientos(movimientos))
        }
        // Alcance de cada cuenta hasta el siguiente pago: lo que cae antes y su resultado.
        val saldos = expenseRepository.getOwnSaldosPorCuenta(userId)
        val descartados = CobrosDescartados.todos(context)
        alcances.value = cuentasParaElegir.value.mapNotNull { it.id }.associateWith { id ->
            val cobros = AlcanceDeCuenta.cobrosAntes(recurrentes, movimientos, id, date, siguiente, descartados, zona, partes = shares)
            // A missing balance or transfer counts as 0 for that account.
            AlcanceDeCuenta.resultado(saldos[id] ?: 0.0, transferidoA.value[id] ?: 0.0, cobros) to cobros
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled load is not reported in error as a failure.
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo cargar la lista del pago", LogSafe.of(e))
        error.value = "No se pudo cargar la lista del pago."
    }
}
