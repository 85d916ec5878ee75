/*
 * Draws one column for each month of data. Each column has a change label, a bar and a month name.
 * All amounts go once to ejeDeBarras with MAX_BAR_HEIGHT_DP, and every BarraConEje call gets that
 * one result, so all bars share a scale. Each change is the difference from the previous list
 * entry, and colorDelCambio turns its sign and the subirEsBueno flag into green, red or gray.
 * Empty data shows only a text message.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.ui.theme.moneyLogPrimary
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * The same limit is passed to ejeDeBarras and to each BarraConEje call, so both uses must stay on
 * this one constant.
 */
private const val MAX_BAR_HEIGHT_DP = 90

private val MalColor = Color(0xFFC62828)
private val BienColor = Color(0xFF2E7D32)
private val NeutroColor = Color(0xFF9E9E9E)

/** Verde = cambio a favor según `subirEsBueno`; rojo = en contra; gris = sin cambio. */
fun colorDelCambio(cambio: Double, subirEsBueno: Boolean): Color = when {
    // A change of exactly zero is gray, whatever subirEsBueno says.
    cambio == 0.0 -> NeutroColor
    (cambio > 0) == subirEsBueno -> BienColor
    else -> MalColor
}

/**
 * Gráfica de barras por mes: sobre cada barra, el cambio respecto al mes anterior,
 * y debajo la etiqueta del mes mostrado (ej. "Abr").
 */
@Composable
fun MonthlyBarChart(
    data: List<Pair<LocalDate, Double>>,
    modifier: Modifier = Modifier,
    barColor: Color = moneyLogPrimary,
    /** true si subir es bueno (p. ej. ingresos); false si subir es malo (p. ej. gastos). */
    subirEsBueno: Boolean = false,
) {
    val strings = LocalStrings.current
    // Returning early here means ejeDeBarras is never called with an empty list.
    if (data.isEmpty()) {
        Text(text = strings.chartNoData, style = MaterialTheme.typography.bodySmall)
        return
    }

    val monthFormatter = DateTimeFormatter.ofPattern("MMM", strings.locale)
    val values = data.map { it.second }
    val bars = ejeDeBarras(values, MAX_BAR_HEIGHT_DP)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        data.forEachIndexed { index, (month, value) ->
            // Cambio respecto al mes anterior; el primer mes no tiene.
            val cambio = if (index > 0) value - data[index - 1].second else null
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val txt = cambio?.let { valor ->
                    val signo = if (valor >= 0) "+" else "-"
                    "$signo$${MoneyFormat.whole(abs(valor))}"
                }.orEmpty()
                // The first month has empty text, so its Unspecified color is never seen.
                val color = cambio?.let { colorDelCambio(it, subirEsBueno) } ?: Color.Unspecified
                // The minimum height keeps space above the bar even for the first month's empty
                // label, so bars in the Top-aligned row start level.
                Box(
                    modifier = Modifier.heightIn(min = 16.dp),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    Text(
                        text = txt,
                        color = color,
                        fontSize = 10.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }

                BarraConEje(value, bars, barColor, MAX_BAR_HEIGHT_DP)

                Spacer(Modifier.height(4.dp))

                // The first letter is capitalized because the locale's short month name may be
                // lowercase.
                val labelMes = monthFormatter.format(month).let { it.replaceFirstChar { c -> c.titlecase(strings.locale) } }
                Text(
                    text = labelMes,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
