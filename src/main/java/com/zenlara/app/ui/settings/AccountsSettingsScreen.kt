package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenlara.app.accounts.AccountBalanceCalculator
import com.zenlara.app.accounts.CountableExpenses
import com.zenlara.app.accounts.SaldoAlCorte
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.loans.CompromisoDePrestamos
import com.zenlara.app.recurring.FrecuenciaDeRecurrente
import com.zenlara.app.recurring.PaydaySlotShares
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

// Reloads the accounts screen state: accounts, expense counts, balances,
// statements, payment schedule, joint groups, commitments, shares and average income.
internal suspend fun refresh(
    accountRepository: AccountRepository,
    expenseRepository: ExpenseRepository,
    userId: String,
    accountsState: MutableState<List<Account>>,
    expenseCountsState: MutableState<Map<String, Pair<Int, Int>>>,
    balancesState: MutableState<Map<String, Double>>,
    statementsState: MutableState<Map<String, SaldoAlCorte.Estado>>,
    scheduleState: MutableState<PaymentSchedule?>,
    jointGroupsState: MutableState<List<JointGroup>>,
    monthlyCommitmentsState: MutableState<Double>,
    sharesState: MutableState<PaydaySlotShares.Shares?>,
    averageIncomeState: MutableState<Double>,
) {
    val accountList = accountRepository.getAllVisible()
    // The account list is published first; balances and statements below read it back from this
    // state.
    accountsState.value = accountList
    val allExpenses = expenseRepository.getAllVisibleForBalance()
    // Conteo por cuenta + partición propia/compartida, todo en memoria sobre `allExpenses`.
    val allExperiencia = allExpenses
    // Expenses with no account are dropped before grouping, so the non-null assertion in groupBy
    // never fails.
    val byAccount = allExperiencia
        .filter { it.accountId != null }
        .groupBy { it.accountId!! }
    // Each pair is (own, shared): first counts expenses by this user, second by anyone else on the
    // same account.
    expenseCountsState.value =
        byAccount.mapValues { (_, list) ->
            list.count { it.userId == userId } to list.count { it.userId != userId }
        }
    balancesState.value =
        accountsState.value.associate { account ->
            // Saldo = movimientos YA OCURRIDOS con esta cuenta. Los pendientes/futuros
            // no cuentan como efectivo disponible (ver CountableExpenses).
            val movements = allExperiencia
                .filter { it.accountId == account.id && CountableExpenses.yaOcurrio(it) }
                .map { if (it.type == "income") it.amount else -it.amount }
            (account.id ?: "") to AccountBalanceCalculator.currentBalance(account.initialBalance, movements)
        }
    // Corte y fecha límite de cada tarjeta de crédito, calculados en código.
    statementsState.value = accountsState.value.filter { it.accountType == "credit" }.mapNotNull { account ->
        val id = account.id ?: return@mapNotNull null
        // Unlike balances, statements take every movement of the card, including pending ones, and
        // leave it to SaldoAlCorte.de to place each date against the cut-off and due days.
        val movimientos = allExpenses
            .filter { it.accountId == id }
            .map { e ->
                val fecha = Timestamps.parse(e.occurredAt)
                    .atZone(ZoneId.systemDefault()).toLocalDate()
                // Income is positive and any other type negative, the same sign rule the balance
                // uses.
                fecha to (if (e.type == "income") e.amount else -e.amount)
            }
        SaldoAlCorte.de(
            saldoInicial = account.initialBalance,
            movimientos = movimientos,
            diaDeCorte = account.statementDay,
            diaDePago = account.paymentDueDay,
            hoy = LocalDate.now(),
        )?.let { id to it }
    }.toMap()
    // Cada carga de aquí en adelante es independiente y no crítica: aislarla evita que
    // un fallo tumbe las tareas más abajo.
    scheduleState.value =
        try {
            // Failures here only clear the payment schedule, which also changes the averaging
            // window used further down (falls back to 6 months).
            PaymentScheduleRepository().get(userId)
        } catch (e: Exception) {
            // Sin calendario de pagos.
            null
        }
    jointGroupsState.value =
        try {
            JointGroupRepository().getMyGroups()
        } catch (e: Exception) {
            // Un fallo independiente no tumba al resto de la página, sólo deja vacía
            // la lista de grupos.
            emptyList()
        }
    // Suma mensual de los gastos recurrentes activos (normalizados con
    // FrecuenciaDeRecurrente.mensual) más las cuotas de préstamos. Un error aquí no debe
    // botar toda la pantalla de Settings.
    monthlyCommitmentsState.value =
        try {
            val recurrentes = RecurringExpenseRepository().getAll(userId)
                .filter { it.active }
            val mensualRecurrentes = recurrentes.sumOf { FrecuenciaDeRecurrente.mensual(it) }
            // The same active recurring list is passed to the loan calculation, so both figures
            // see the same filter.
            val cuotasPrestamos = CompromisoDePrestamos.mensual(
                loans = LoanRepository().getAllVisible(),
                recurrentesActivos = recurrentes,
            )
            mensualRecurrentes + cuotasPrestamos
        } catch (e: Exception) {
            // On any failure the commitments show as zero rather than a partial sum.
            0.0
        }
    // Reparto por día de pago del usuario.
    sharesState.value = PaydaySlotShares.load(userId, expenseRepository)
    // Ingreso promedio de los pagos de nómina en la ventana configurada
    // (6 meses si no hay calendario o ventana).
    averageIncomeState.value =
        try {
            // A missing schedule, or a schedule with no window set, falls back to 6 months, e.g.
            // on a given day the history starts at local midnight six months earlier.
            val months = scheduleState.value?.incomeAverageWindowMonths ?: 6
            val since = LocalDate.now()
                .minusMonths(months.toLong())
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
            val salarios = expenseRepository.getPaydayHistory(userId, since = since)
            // The empty case is checked first to avoid 0.0/0, which would store NaN as the
            // average.
            if (salarios.isEmpty()) 0.0 else salarios.sumOf { it.amount } / salarios.size
        } catch (c: CancellationException) {
            // Cancellation is rethrown so the enclosing coroutine still stops; the generic catch
            // below would otherwise swallow it and write 0.0.
            throw c
        } catch (e: Exception) {
            0.0
        }
}
