/*
 * Shows the summary's history card: amounts over recent months, split into groups, with a total
 * and a bar chart. Four remembered choices drive it: context, measure, cut and month count. Each
 * render filters the expenses by context with ContextoDeFlujo, takes the month window ending at
 * mes, and groups that window with Historico by cut and measure. Each segmented control writes one
 * of those choices, so a tap recomputes the whole chain from the same inputs. This file only keeps
 * the choices within the options on offer and limits how many groups are drawn.
 */
package com.zenlara.app.ui.summary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.summary.Contexto
import com.zenlara.app.summary.ContextoDeFlujo
import com.zenlara.app.summary.Corte
import com.zenlara.app.summary.Historico
import com.zenlara.app.summary.Medida
import com.zenlara.app.ui.components.LabeledBarChart
import com.zenlara.app.ui.components.MoneyLogSegmentedControl

import java.time.YearMonth

/**
 * Upper limit on the number of bars drawn. With 11 groups, 8 bars are shown and the note below
 * reports the 3 left out.
 */
private const val MAX_GRUPOS = 8

/**
 * Pestaña Histórico del Resumen. Lo que entró, salió o el neto a lo largo de varios meses,
 * cortado por categoría madre/categoría/cuenta/costo-gasto. Pura UI: toda la matemática la
 * pone `com.zenlara.app.summary.Historico`. El corte "Costo/Gasto" aparece solo si hay una
 * categoría de negocio.
 */
@Composable
fun HistoricoTab(
    categories: List<Category>,
    accounts: List<Account>,
    expenses: List<Expense>,
    mes: YearMonth,
    modifier: Modifier = Modifier,
) {
    val strings = localStrings.current
    // These four values are held with remember, so they survive recomposition but go back to these
    // defaults when the composable leaves the composition. The defaults are personal context, cut
    // by parent category, money out and 6 months.
    var contexto by remember { mutableStateOf(Contexto.PERSONAL) }
    var corte by remember { mutableStateOf(Corte.CATEGORIA_MADRE) }
    var medida by remember { mutableStateOf(Medida.SALIO) }
    var meses by remember { mutableStateOf(6) }

    // Solo los contextos con movimiento; si el elegido ya no está, se toma el primero.
    // El corte "Costo/Gasto" solo existe si hay una categoría de negocio.
    val contextosDisponibles = ContextoDeFlujo.disponibles(expenses, categories, accounts)
    // The isNotEmpty check keeps first() from throwing. When no context is available, the previous
    // choice is left in place.
    if (contextosDisponibles.isNotEmpty() && contexto !in contextosDisponibles) {
        contexto = contextosDisponibles.first()
    }
    // The same flag decides whether the Costo/Gasto option is added to the cut control. Resetting
    // corte on the next line keeps the selected value among the options shown.
    val hayNegocio = categories.any { it.isBusiness }
    if (!hayNegocio && corte == Corte.COSTO_O_GASTO) corte = Corte.CATEGORIA_MADRE

    // The order matters. The context filter runs first, then the month window, then grouping, so
    // the bars and the total only cover the chosen context and period.
    val byContext = ContextoDeFlujo.filtrar(expenses, categories, accounts, contexto)
    val ventana = Historico.ultimosMeses(byContext, mes, meses = meses)
    val serie = Historico.agrupar(ventana, categories, accounts, corte, medida)
    // This adds up every group, including any past MAX_GRUPOS. With more than eight groups, the
    // total can therefore differ from the sum of the visible bars.
    val total = serie.sumOf { it.monto }

    Column(
        modifier = modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SummaryCard(title = strings.historico.title) {
            // The context selector appears only when there is a real choice. With one or no
            // contexts, it is hidden and contexto stays fixed.
            if (contextosDisponibles.size > 1) {
                MoneyLogSegmentedControl(
                    options = contextosDisponibles.map { c ->
                        c to when (c) {
                            Contexto.PERSONAL -> strings.summaryFlujoContextoPersonal
                            Contexto.EMPRESA -> strings.summaryFlujoContextoEmpresa
                            Contexto.GRUPO -> strings.summaryFlujoContextoGrupo
                        }
                    },
                    selected = contexto,
                    onSelect = { contexto = it },
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            Text(strings.historico.queMido, style = MaterialTheme.typography.labelSmall)
            MoneyLogSegmentedControl(
                options = listOf(
                    Medida.ENTRO to strings.summaryFlujoLegendEntro,
                    Medida.SALIO to strings.summaryFlujoLegendSalio,
                    Medida.NETO to strings.historico.neto,
                ),
                selected = medida,
                onSelect = { medida = it },
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            )

            Text(strings.historico.comoLoParto, style = MaterialTheme.typography.labelSmall)
            // The options are rebuilt on each render, so the fourth option appears or disappears
            // as business categories come and go.
            MoneyLogSegmentedControl(
                options = buildList {
                    add(Corte.CATEGORIA_MADRE to strings.historico.porMadre)
                    add(Corte.CATEGORIA to strings.historico.porCategoria)
                    add(Corte.CUENTA to strings.historico.porCuenta)
                    if (hayNegocio) add(Corte.COSTO_O_GASTO to strings.historico.porCostoGasto)
                },
                selected = corte,
                onSelect = { corte = it },
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            )

            Text(strings.historico.desde, style = MaterialTheme.typography.labelSmall)
            // The selected number, 3, 6 or 12, goes straight to Historico.ultimosMeses as the
            // length of the window.
            MoneyLogSegmentedControl(
                options = listOf(
                    3 to strings.historico.tresMeses,
                    6 to strings.historico.seisMeses,
                    12 to strings.historico.doceMeses,
                ),
                selected = meses,
                onSelect = { meses = it },
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
            )

            // Total de la serie
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(strings.historico.total, style = MaterialTheme.typography.bodySmall)
                // The total is formatted with a sign rather than as a plain amount.
                Text(
                    MoneyFormat.signed(total),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Una barra por grupo, hasta MAX_GRUPOS; los que sobran se cuentan aparte.
            LabeledBarChart(
                data = serie
                    .take(MAX_GRUPOS)
                    .map { g -> g.etiqueta to g.monto },
            )

            // This is negative or zero when there are eight groups or fewer, and the check below
            // then hides the note. For example, 11 groups give 11 − 8 = 3, which is passed to the
            // masGrupos format string.
            val extras = serie.size - MAX_GRUPOS
            if (extras > 0) {
                Text(
                    strings.historico.masGrupos.format(extras),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
