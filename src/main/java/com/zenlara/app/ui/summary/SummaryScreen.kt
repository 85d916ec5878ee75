package com.zenlara.app.ui.summary

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.Loan
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.loans.CuotaEfectiva
import com.zenlara.app.loans.ProyeccionFutura
import com.zenlara.app.loans.SaldoEstimado
import com.zenlara.app.summary.Contexto
import com.zenlara.app.summary.ContextoDeFlujo
import com.zenlara.app.summary.FlujoDelMes
import com.zenlara.app.summary.Rentabilidad
import com.zenlara.app.tour.TourState
import com.zenlara.app.tour.tourAnchor
import com.zenlara.app.ui.components.FlujoBarChart
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.components.MoneyLogTabRow

import java.time.YearMonth
import java.util.concurrent.CancellationException

private const val PESTANA_MES = "mes"
private const val PESTANA_HISTORICO = "historico"

/**
 * Pestaña Resumen: el flujo de los últimos meses por contexto y "Tu futuro", el histórico y una
 * pestaña por negocio. Carga una vez lo guardado del usuario; la matemática vive en
 * `com.zenlara.app.summary` y `com.zenlara.app.loans`.
 */
@Composable
fun SummaryScreen(userId: String, tourState: TourState, onIrACuentas: () -> Unit) {
    val context = LocalContext.current
    val strings = LocalStrings.current
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var accounts by remember { mutableStateOf<List<Account>>(emptyList()) }
    var expenses by remember { mutableStateOf<List<Expense>>(emptyList()) }
    var prestamos by remember { mutableStateOf<List<ProyeccionFutura.Prestamo>>(emptyList()) }
    var fijoMensual by remember { mutableStateOf(0.0) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(userId) {
        try {
            categories = CategoryRepository().getAll(userId)
            accounts = AccountRepository().getAllVisible()
            expenses = ExpenseRepository(DatabaseProvider.get(context)).getAllVisibleForBalance()
                .filter(SummaryScreenFondoFilter)
            val loanRepo = LoanRepository()
            val loans = loanRepo.getPendientes()
            prestamos = loans.mapNotNull { prestamoDe(loanRepo, it) }
            // Un recurrente que ya cobra la cuota de un préstamo no se suma dos veces al fijo.
            val ligados = loans.mapNotNull { it.recurringExpenseId }.toSet()
            fijoMensual = RecurringExpenseRepository().getAll(userId)
                .filter { it.active && it.id !in ligados }
                .sumOf { it.amount / it.everyMonths.coerceAtLeast(1) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        }
    }

    val mes = YearMonth.now()
    val negocios = Rentabilidad.negocios(categories)
    var pestana by remember { mutableStateOf(PESTANA_MES) }
    val pestanas = listOf(PESTANA_MES, PESTANA_HISTORICO) + negocios.mapNotNull { it.id }
    if (pestana !in pestanas) pestana = PESTANA_MES

    Column(Modifier.verticalScroll(rememberScrollState())) {
        MoneyLogTabRow(
            items = pestanas,
            selected = pestana,
            label = { p ->
                when (p) {
                    PESTANA_MES -> strings.tabSummary
                    PESTANA_HISTORICO -> strings.historico.title
                    else -> negocios.first { it.id == p }.name
                }
            },
            onSelect = { pestana = it },
            itemModifier = { Modifier.tourAnchor("summary_$it", tourState) },
        )
        error?.let { Text(it, modifier = Modifier.padding(16.dp)) }
        when (pestana) {
            PESTANA_MES -> ResumenDelMes(categories, accounts, expenses, prestamos, fijoMensual, mes, onIrACuentas)
            PESTANA_HISTORICO -> HistoricoTab(categories, accounts, expenses, mes)
            else -> NegocioTab(negocios.first { it.id == pestana }, categories, expenses, mes)
        }
    }
}

/** El préstamo tal como lo proyecta [ProyeccionFutura]; null sin saldo o sin cuota conocidos. */
private suspend fun prestamoDe(repo: LoanRepository, loan: Loan): ProyeccionFutura.Prestamo? {
    val id = loan.id ?: return null
    val lecturas = repo.getBalances(id)
    val saldo = SaldoEstimado.de(lecturas, repo.getPayments(loan))?.estimado ?: return null
    val cuota = CuotaEfectiva.de(loan, lecturas)?.monto ?: return null
    return ProyeccionFutura.Prestamo(id, loan.name, saldo, loan.annualRate, cuota, loan.abonoMode == "capital")
}

@Composable
private fun ResumenDelMes(
    categories: List<Category>,
    accounts: List<Account>,
    expenses: List<Expense>,
    prestamos: List<ProyeccionFutura.Prestamo>,
    fijoMensual: Double,
    mes: YearMonth,
    onIrACuentas: () -> Unit,
) {
    val strings = LocalStrings.current
    val contextoElegido = remember { mutableStateOf(Contexto.PERSONAL) }
    val disponibles = ContextoDeFlujo.disponibles(expenses, categories, accounts)
    if (disponibles.isNotEmpty() && contextoElegido.value !in disponibles) contextoElegido.value = disponibles.first()
    val delContexto = ContextoDeFlujo.filtrar(expenses, categories, accounts, contextoElegido.value)
    // Tu futuro mira solo lo personal: el dinero de negocios y grupos no paga tus préstamos.
    val personales = ContextoDeFlujo.filtrar(expenses, categories, accounts, Contexto.PERSONAL)
    val estimacion = ProyeccionFutura.estimar(
        FlujoDelMes.ultimosMeses(personales, mes.minusMonths(1), 12).map { (_, f) -> f.entro to f.salio },
    )
    // La mitad de lo que te sobra este mes, para no ahogarte.
    val abonoMaximo = (FlujoDelMes.de(personales, mes).quedo / 2).coerceAtLeast(0.0)
    // Por defecto, el préstamo de tasa más alta: es el que más cuesta.
    var objetivoId by remember(prestamos) { mutableStateOf(prestamos.maxByOrNull { it.tasaAnual ?: 0.0 }?.id) }

    Column(Modifier.padding(horizontal = 16.dp)) {
        if (disponibles.size > 1) {
            MoneyLogSegmentedControl(
                options = disponibles.map { c ->
                    c to when (c) {
                        Contexto.PERSONAL -> strings.summaryFlujoContextoPersonal
                        Contexto.EMPRESA -> strings.summaryFlujoContextoEmpresa
                        Contexto.GRUPO -> strings.summaryFlujoContextoGrupo
                    }
                },
                selected = contextoElegido.value,
                onSelect = SummaryScreenContextoPicker(contextoElegido),
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        SummaryCard(title = strings.tabSummary) {
            FlujoBarChart(FlujoDelMes.ultimosMeses(delContexto, mes, 6).map { (m, f) -> m.atDay(1) to f })
        }
        if (prestamos.size > 1) {
            MoneyLogSegmentedControl(
                options = prestamos.map { it.id to it.nombre },
                selected = objetivoId ?: prestamos.first().id,
                onSelect = { objetivoId = it },
            )
        }
        TuFuturoCard(prestamos, fijoMensual, objetivoId, abonoMaximo, estimacion, mes)
        MoneyLogSecondaryButton(
            text = "Ver tus cuentas",
            onClick = SummaryScreenOpenAccounts(onIrACuentas),
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        )
    }
}
