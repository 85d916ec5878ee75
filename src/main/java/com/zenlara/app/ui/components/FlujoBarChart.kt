/*
 * Draws a monthly cash-flow chart in which each month shows two bars side by side, with the month
 * name and a signed "quedó" amount below them. FlujoBarChart first checks that there is something
 * to plot and finds one shared maximum. It then builds a legend row with LeyendaItem and one
 * column per month that calls Barra twice. Barra sizes a fixed-height box and fills it from the
 * bottom with the height that alturaDeBarra returns for that same maximum.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.summary.Flujo
import com.zenlara.app.ui.home.DonutPalette

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlin.math.abs

/**
 * Flujo por mes como barras agrupadas (entró vs salió) con la paleta del
 * donut: "entró" lleva el primer color y "salió" el segundo; lo que "quedó"
 * va abajo, debajo del mes. La escala vertical es una sola para todos los
 * montos, así las barras se comparan entre sí.
 */
@Composable
fun FlujoBarChart(data: List<Pair<LocalDate, Flujo>>, modifier: Modifier = Modifier) {
    // The same strings object supplies the legend labels, the no-data text and the locale used for
    // month names.
    val s = localStrings.current

    // A month counts only when entró or salió is nonzero, and quedó alone does not count. An empty
    // list also returns early, which keeps maxOf below from throwing on an empty collection.
    val hayDatos = data.any { (_, f) -> f.entro != 0.0 || f.salio != 0.0 }
    if (!hayDatos) {
        Text(s.chartNoData, style = MaterialTheme.typography.bodySmall)
        return
    }

    val monthFmt = DateTimeFormatter.ofPattern("MMM", s.locale)
    val colorEntro = DonutPalette.colorAt(0)
    val colorSalio = DonutPalette.colorAt(1)

    // Escala común: el mayor de todos los montos (nunca menor a 0.01).
    val allMontos = data.flatMap { listOf(it.second.entro, it.second.salio) }
    // The 0.01 floor keeps the shared scale positive even when no amount is above zero.
    val maxImporte = allMontos.maxOf { it }.coerceAtLeast(0.01)

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            LeyendaItem(colorEntro, s.summaryFlujoLegendEntro)
            LeyendaItem(colorSalio, s.summaryFlujoLegendSalio)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Columns follow the list order, and weight(1f) gives each month an equal share of the
            // width, so six months each get a sixth.
            data.forEach { (date, f) ->
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                        // Both bars receive the same maxImporte, so their heights compare across
                        // all months.
                        Barra(f.entro, maxImporte, colorEntro)
                        Spacer(Modifier.width(3.dp))
                        Barra(f.salio, maxImporte, colorSalio)
                    }
                    Spacer(Modifier.height(4.dp))
                    // The first letter is title-cased in the user's locale, because some locales
                    // give lowercase month abbreviations.
                    val mes = monthFmt.format(date).replaceFirstChar { it.titlecase(s.locale) }
                    Text(mes, fontSize = 10.sp)
                    // The sign comes before the symbol: -250 gives "-" + "$" + the whole-number
                    // format of 250.
                    val quedoTxt = (if (f.quedo < 0.0) "-" else "") + "${'$'}" +
                        MoneyFormat.whole(abs(f.quedo))
                    // Without softWrap set to false and maxLines set to 1, a long amount could
                    // wrap inside a narrow month column.
                    Text(
                        quedoTxt,
                        color = colorDelCambio(f.quedo, true),
                        fontSize = 10.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Every bar is 10 dp wide and at most 90 dp tall.
 */
private const val BAR_WIDTH_DP = 10
private const val MAX_BAR_HEIGHT_DP = 90

@Composable
private fun Barra(valor: Double, maxValue: Double, color: Color) {
    // The outer box always takes the full height, so all bars share one baseline, and BottomCenter
    // makes them grow upward.
    Box(
        modifier = Modifier.height(MAX_BAR_HEIGHT_DP.dp).width(BAR_WIDTH_DP.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        val alturaDp = alturaDeBarra(valor, maxValue, MAX_BAR_HEIGHT_DP)
        // Nothing is drawn when the computed height is not positive, which leaves only empty space
        // in the box.
        if (alturaDp > 0f) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(alturaDp.dp)
                    .background(color, RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
            )
        }
    }
}

@Composable
private fun LeyendaItem(color: Color, label: String) {
    Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The 10 dp swatch matches the bar width so the legend color reads as a bar.
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(color, RoundedCornerShape(2.dp))
        )
        Spacer(Modifier.width(4.dp))
        Text(label, fontSize = 11.sp)
    }
}
