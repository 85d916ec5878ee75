/*
 * Draws a calendar date picker on top of a Material3 DatePickerState, reading and writing its
 * selectedDateMillis as UTC midnight. Two pieces of local state drive the layout: mes, the year
 * and month on screen, and viendoMeses, which switches between a month grid and a day grid. The
 * header toggles that view and steps mes back or forward. Picking a month sets mes and returns to
 * the days. Tapping a day writes the new millis into state, and the next recomposition reads it
 * back as fechaActual.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenlara.app.format.DateText
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import com.zenlara.app.ui.theme.moneyLogPrimaryLight

import java.time.Instant
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.time.temporal.WeekFields

/**
 * Muestra el calendario y permite navegar por mes y por año.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectorDeFecha(state: DatePickerState) {
    val strings = LocalStrings.current
    // This locale sets the month and weekday names and also which weekday starts each row of the
    // grid.
    val idioma = strings.locale
    // Uses the device's default zone, so "today" is the local calendar date, while the selection
    // below is decoded in UTC.
    val hoy = LocalDate.now()
    // Decoding at UTC matches the UTC-midnight encoding used when a day is tapped, so the same
    // LocalDate comes back whatever the device zone is.
    val fechaActual = state.selectedDateMillis?.let {
        Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
    }

    // Mes que se está viendo.
    var mes by remember { mutableStateOf(YearMonth.from(fechaActual ?: hoy)) }
    // Si es verdadero, se muestra la cuadrícula de meses en vez de los días.
    var viendoMeses by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Texto grande con la fecha elegida.
        Text(
            text = fechaActual?.let { DateText.of(it, idioma) } ?: "Elige una fecha",
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            color = moneyLogPrimaryDeep,
            style = MaterialTheme.typography.headlineSmall,
        )

        // Encabezado: al tocar el mes o el año se alterna la vista.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier,
        ) {
            // Toggling only changes the view. mes keeps its year and month, so the arrows then
            // step from the same point.
            TextButton(onClick = { viendoMeses = !viendoMeses }) {
                Text(
                    text = if (viendoMeses) {
                        "${mes.year} ▴"
                    } else {
                        // The full standalone form gives the month name in its nominative form for
                        // locales that inflect it.
                        val nombre = mes.month.getDisplayName(TextStyle.FULL_STANDALONE, idioma)
                        "$nombre de ${mes.year} ▾"
                    },
                    color = moneyLogPrimaryDeep,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The weighted spacer takes up the free width, pushing both arrow buttons to the end
            // of the row.
            Spacer(Modifier.weight(1f))
            // Retrocede un mes, o un año si se está viendo la cuadrícula de meses.
            TextButton(onClick = { mes = if (viendoMeses) mes.minusYears(1) else mes.minusMonths(1) }) {
                Text("‹")
            }
            // Avanza un mes, o un año si se está viendo la cuadrícula de meses.
            TextButton(onClick = { mes = if (viendoMeses) mes.plusYears(1) else mes.plusMonths(1) }) {
                Text("›")
            }
        }

        // mes is set from the selection only in the first composition. After that, only the header
        // and the month grid change it.
        if (viendoMeses) {
            // Vista de meses: 4 filas de 3 botones.
            for (fila in 0 until 4) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (c in 1..3) {
                        // fila runs 0..3 and c runs 1..3, giving 1..12. For example, fila 2 and c
                        // 3 give 2*3+3 = 9, September.
                        val mesDelBoton = Month.of(fila * 3 + c)
                        // Marks the month on screen, not the selected date's month. These differ
                        // after navigating away from the selection.
                        val esActual = mesDelBoton == mes.month
                        val nombreMes = mesDelBoton.getDisplayName(TextStyle.SHORT_STANDALONE, idioma)
                        // trimEnd removes the trailing period that some locales add to abbreviated
                        // month names.
                        Text(
                            text = nombreMes.trimEnd('.'),
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (esActual) moneyLogPrimary else moneyLogPrimaryLight)
                                .clickable {
                                    // Keeps the year on screen and replaces only the month, then
                                    // closes the grid so the days of that month appear.
                                    mes = YearMonth.of(mes.year, mesDelBoton)
                                    viendoMeses = false
                                }
                                .padding(vertical = 14.dp),
                            color = if (esActual) Color.White else moneyLogPrimaryDeep,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        } else {
            // Vista de días: encabezado con las letras de los días de la semana.
            val primerDia = WeekFields.of(idioma).firstDayOfWeek
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                for (i in 0..6) {
                    // DayOfWeek.plus wraps around the week. With Monday first, i = 0..6 gives
                    // Monday through Sunday. With Sunday first, it gives Sunday through Saturday.
                    val nombreDia = primerDia.plus(i.toLong()).getDisplayName(TextStyle.NARROW_STANDALONE, idioma)
                    Text(
                        nombreDia.uppercase(idioma),
                        modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // Números del mes, en filas de 7 días.
            val desplazamiento = (mes.atDay(1).dayOfWeek.value - primerDia.value + 7) % 7
            // The offset counts the blank cells before day 1. If the month starts on Wednesday (3)
            // and the week starts on Monday (1), the offset is (3-1+7)%7 = 2. Adding 7 keeps it
            // non-negative: Sunday first (7) and a month starting Monday (1) give (1-7+7)%7 = 1.
            val totalCeldas = desplazamiento + mes.lengthOfMonth()
            // This is ceiling division. For example, an offset of 2 plus 31 days is 33 cells, and
            // (33+6)/7 = 5 rows.
            val filas = (totalCeldas + 6) / 7
            for (fila in 0 until filas) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    for (col in 0..6) {
                        // Cell position minus the offset, plus 1. With an offset of 2, row 0 gives
                        // -1, 0, 1, 2, … across the columns. Values outside the month stay blank.
                        val numeroDelDia = fila * 7 + col - desplazamiento + 1
                        // The outer box is drawn for every cell, even blank ones, so each row
                        // keeps seven equal square columns and the days line up under their
                        // weekday letters.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .padding(2.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Solo se dibujan los días que existen en el mes.
                            if (numeroDelDia in 1..mes.lengthOfMonth()) {
                                val fecha = mes.atDay(numeroDelDia)
                                // fechaActual is null when nothing is selected, so no cell matches
                                // and none is filled.
                                val elegida = fecha == fechaActual
                                // The outline for today is dropped when today is also the selected
                                // date, so the filled circle alone marks it.
                                val esHoy = fecha == hoy
                                // Tapping writes only to state and leaves mes alone. The date is
                                // already in the month on screen, so the grid stays put and the
                                // fill moves.
                                Box(
                                    modifier = Modifier
                                        .size(40.dp)
                                        .clip(CircleShape)
                                        .then(if (elegida) Modifier.background(moneyLogPrimary) else Modifier)
                                        .then(if (esHoy && !elegida) Modifier.border(1.dp, moneyLogPrimary, CircleShape) else Modifier)
                                        .clickable {
                                            // La fecha se guarda como la medianoche UTC en milisegundos.
                                            state.selectedDateMillis = fecha.atStartOfDay(ZoneOffset.UTC)
                                                .toInstant().toEpochMilli()
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // White text is used only on the filled circle of the selected
                                    // date. Other days use the deep primary color on the plain
                                    // background.
                                    Text(
                                        text = numeroDelDia.toString(),
                                        color = if (elegida) Color.White else moneyLogPrimaryDeep,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
