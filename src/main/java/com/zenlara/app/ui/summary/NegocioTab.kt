/*
 * Composes a summary view for one business category from the given categories, expenses and month.
 * It takes the month's flow, margins, per-category breakdown and a six-month profit history from
 * Rentabilidad and FlujoDelMes, then lays them out in two SummaryCards. Every figure is recomputed
 * from the passed lists on each recomposition, and nothing is kept between calls. The first card
 * shows profit, money in and out, net margin, then either gross margin or a hint about
 * unclassified amounts, followed by a bar chart. The second card lists where the profit comes
 * from.
 */
package com.zenlara.app.ui.summary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.summary.FlujoDelMes
import com.zenlara.app.summary.Rentabilidad
import com.zenlara.app.ui.components.MonthlyBarChart
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import java.time.YearMonth

/**
 * Desempeño del negocio.
 *
 * - Ganancia del mes + margen neto
 * - Margen bruto si está disponible; si no, aviso de lo que falta clasificar
 * - De dónde sale la ganancia (desglose por categoría)
 * - Historial de ganancia por mes
 */
@Composable
fun NegocioTab(
    negocio: Category,
    categories: List<Category>,
    expenses: List<Expense>,
    mes: YearMonth,
    modifier: Modifier = Modifier,
) {
    // The flow carries entro, salio and quedo for the headline amounts. margen is derived from it,
    // so it has to exist first.
    val flujo = Rentabilidad.del(negocio, categories, expenses, mes)
    val margen = Rentabilidad.margen(flujo)
    // desempeno supplies the optional gross margin and the unclassified totals that pick a hint
    // when that margin is null.
    val desempeno = Rentabilidad.desempeno(negocio, categories, expenses, mes)
    val lineas = Rentabilidad.desglose(negocio, categories, expenses, mes)
    val ids = Rentabilidad.idsDe(negocio, categories)
    // Expenses without a category are dropped, and only those whose category is among the
    // business's ids remain. No month filter is applied here, so the history below can reach
    // months before mes.
    val delNegocio = expenses.filter { it.categoryId != null && it.categoryId in ids }
    // Called with a count of 6 around mes. Each entry pairs a month with a flow whose quedo
    // becomes one bar.
    val serie = FlujoDelMes.ultimosMeses(delNegocio, mes, 6)
    val strings = LocalStrings.current

    Column(
        modifier = modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SummaryCard(title = "Ganancia del mes") {
            Text(
                text = MoneyFormat.signed(flujo.quedo),
                style = androidx.compose.material3.MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = moneyLogPrimaryDeep,
            )
            // Money in and out use the same signed formatter as the headline profit.
            Text(
                text = "Entró ${MoneyFormat.signed(flujo.entro)} · Salió ${MoneyFormat.signed(flujo.salio)}",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp),
            )
            // The fraction is scaled by 100 and truncated toward zero, so 0.257 shows as 25% and
            // -0.049 as -4%. A null margin shows a dash instead.
            Text(
                text = "${strings.negocio.margenNeto} ${if (margen == null) "—" else "${(margen * 100).toInt()}%"}",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
                color = moneyLogPrimary,
                modifier = Modifier.padding(top = 2.dp),
            )
            // Text returns Unit, not null, so the elvis branch runs only when margenBruto is null.
            desempeno.margenBruto?.let { mb ->
                Text(
                    text = "${strings.negocio.margenBruto} ${(mb * 100).toInt()}%",
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold,
                    color = moneyLogPrimary,
                )
            } ?: run {
                // With no gross margin and nothing unclassified, this slot stays empty.
                if (desempeno.sinClasificar > 0.0) {
                    val msg = when {
                        // When sinClasificarEnLaMadre is at least sinClasificar, the
                        // faltaMoverDeLaMadre text gets that amount and the business name. For
                        // example, 500 unclassified with 500 in the parent picks this branch,
                        // while 200 in the parent falls to faltaClasificar showing 500. Both
                        // branches prepend a literal dollar sign to the MoneyFormat.full output
                        // before it fills the placeholder.
                        desempeno.sinClasificarEnLaMadre >= desempeno.sinClasificar ->
                            String.format(
                                strings.negocio.faltaMoverDeLaMadre,
                                "$${MoneyFormat.full(desempeno.sinClasificarEnLaMadre)}",
                                negocio.name,
                            )
                        else -> String.format(
                            strings.negocio.faltaClasificar,
                            "$${MoneyFormat.full(desempeno.sinClasificar)}",
                        )
                    }
                    Text(
                        text = msg,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            Text(
                text = "Cómo viene",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 10.dp),
            )
            // Each month is keyed by its first day. A rise in profit is good news, and the chart's
            // axis draws a month with a loss below zero, since quedo can be negative.
            MonthlyBarChart(
                data = serie.map { (m, f) -> m.atDay(1) to f.quedo },
                subirEsBueno = true,
            )
        }

        SummaryCard(title = "De dónde sale") {
            // The message sits above a loop with nothing to draw, so the card is never blank.
            if (lineas.isEmpty()) {
                Text(
                    text = "Este mes todavía no hay movimientos en ${negocio.name}.",
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
            }
            // Each breakdown line becomes one full-width row with the category label at the left
            // and its signed amount at the right, pushed apart by SpaceBetween.
            lineas.forEach { fila ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = fila.categoria,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = MoneyFormat.signed(fila.monto),
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        color = moneyLogPrimary,
                    )
                }
            }
        }
    }
}
