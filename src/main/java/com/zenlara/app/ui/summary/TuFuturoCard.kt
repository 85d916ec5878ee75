package com.zenlara.app.ui.summary

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.loans.ProyeccionFutura
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep

import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats a month as its abbreviated Spanish month name followed by the four-digit year.
 */
private val MES: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale("es"))

/**
 * Removes every period from the formatted month, so the month abbreviation is shown without one.
 */
private fun texto(mes: YearMonth): String = mes.format(MES).replace(".", "")

/**
 * Grey used for the "como vas" curve, its legend dot and, at 30% alpha, the chart's baseline.
 */
private val COMO_VAS: Color = Color(0xFF9E9E9E)

@Composable
fun TuFuturoCard(
    prestamos: List<ProyeccionFutura.Prestamo>,
    fijoMensual: Double,
    objetivoId: String?,
    abonoMaximo: Double,
    estimacion: ProyeccionFutura.Estimacion,
    desde: YearMonth,
) {
    // Keyed on abonoMaximo, so any change of the maximum resets the extra payment to 0 and the
    // value never sits outside the slider's new range. The slider only exists while abonoMaximo >
    // 0, so abono stays 0 otherwise.
    var abono by remember(abonoMaximo) { mutableFloatStateOf(0f) }
    // Null when objetivoId is null or matches no loan; section A is then skipped, but comparacion
    // is still computed because section B reads it.
    val objetivo = prestamos.firstOrNull { it.id == objetivoId }
    // Recomputed only when one of these inputs changes, including the start month desde.
    val comparacion = remember(desde, prestamos, fijoMensual, objetivoId, abono) {
        // Dragging the slider changes abono, so the projection reruns on every slider move.
        ProyeccionFutura.comparar(desde, fijoMensual, prestamos, objetivoId, abono.toDouble())
    }

    SummaryCard(title = "Tu futuro") {
        // --- Sección A: el simulador de abonos (préstamos) ---
        if (objetivo != null) {
            // With no surplus the slider is replaced by this message.
            if (abonoMaximo <= 0.0) {
                Text(
                    "Este mes no te sobra para abonar de más: el deslizador vuelve cuando " +
                        "te quede excedente.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    "Abono extra al mes a ${objetivo.nombre}: ${MoneyFormat.signed(abono.toDouble())}",
                    color = moneyLogPrimaryDeep,
                    fontWeight = FontWeight.Bold,
                )
                // One slider interval per 5 units of abonoMaximo, at least one. For example, 23
                // gives 4 intervals, so steps = 3 and the positions are 0, 5.75, 11.5, 17.25 and
                // 23. For a maximum under 10, steps is 0 and the slider moves continuously.
                val pasos = (abonoMaximo / 5.0).toInt().coerceAtLeast(1)
                Slider(
                    value = abono,
                    onValueChange = { abono = it },
                    valueRange = 0f..abonoMaximo.toFloat(),
                    steps = (pasos - 1).coerceAtLeast(0),
                )
                Text(
                    "Hasta ${MoneyFormat.signed(abonoMaximo)}: la mitad de lo que te sobra, " +
                        "para no ahogarte.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Drawn whether or not the slider is shown; the chart decides on its own whether to
            // hide.
            GraficoDeFuturos(comparacion)

            // The savings text needs both end months; the !! on finConAbono and finSinAbono below
            // rely on this check.
            if (comparacion.cuotasAhorradas > 0 && comparacion.finSinAbono != null &&
                comparacion.finConAbono != null
            ) {
                // Singular for exactly one installment, plural otherwise.
                val diferencia = if (comparacion.cuotasAhorradas == 1) "cuota" else "cuotas"
                Text(
                    "Terminarías ${objetivo.nombre} en ${texto(comparacion.finConAbono!!)} " +
                        "en vez de ${texto(comparacion.finSinAbono!!)}: " +
                        "${comparacion.cuotasAhorradas} $diferencia antes.",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Interest saved is shown only when the comparison provides a value.
                comparacion.interesAhorrado?.let { ahorrado ->
                    Text(
                        "Y te ahorrarías ${MoneyFormat.signed(ahorrado)} en intereses.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The freed-up monthly amount is shown only when the comparison gives a month from
                // which it applies.
                comparacion.liberaDesde?.let { desdeMes ->
                    Text(
                        "Desde ${texto(desdeMes)} te quedan libres " +
                            "${MoneyFormat.signed(comparacion.cuotaLiberada)} al mes.",
                        color = moneyLogPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else if (comparacion.finSinAbono != null) {
                // Reached when the extra payment saves no installments, for example with abono at
                // 0, but the plain end month is known. If finSinAbono is null, no end-month line
                // is shown.
                Text(
                    "Como vas, terminas ${objetivo.nombre} en ${texto(comparacion.finSinAbono!!)}.",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // --- Sección B: la estimación de gasto ---
        val notaEstimacion = when (estimacion) {
            is ProyeccionFutura.Estimacion.Estimable -> {
                // Today's committed amount is taken as the first month of the "como vas"
                // projection, or 0 when that list is empty.
                val cuotaActual = comparacion.comoVas.firstOrNull()?.comprometido ?: 0.0
                // Margen libre hoy según tu propio promedio: ingreso − gasto + cuotas.
                val margenHoy = estimacion.ingresoMensual - estimacion.gastoMensual + cuotaActual
                // Index of the month at the estimation horizon, capped at the last projected
                // month. For example, horizonte 12 with 6 projected months gives index 5.
                val fin = (estimacion.horizonte - 1).coerceAtMost(comparacion.comoVas.size - 1)
                // Margin in that month is today's margin minus what is still committed then.
                // Example: income 2000, spending 1500, today's installment 300 gives margenHoy
                // 800; with 100 still committed at fin, the result is 700.
                val margenComoVas = margenHoy - comparacion.comoVas[fin].comprometido
                // Uses the same index in siAbonas, so both margins refer to the same month.
                val margenSiAbonas = margenHoy - comparacion.siAbonas[fin].comprometido
                val mesMargen = texto(comparacion.comoVas[fin].mes)
                // The two-margin wording appears only once the user has set an extra payment and a
                // target loan exists; otherwise income and spending are spelled out.
                if (abono > 0f && objetivo != null) {
                    "Estimado con tu promedio: en $mesMargen te quedarían " +
                        "~${MoneyFormat.signed(margenComoVas)} al mes como vas, " +
                        "~${MoneyFormat.signed(margenSiAbonas)} si abonas."
                } else {
                    "Estimado con tu promedio (entra ${MoneyFormat.signed(estimacion.ingresoMensual)}, " +
                        "sale ${MoneyFormat.signed(estimacion.gastoMensual)} al mes): " +
                        "en $mesMargen te quedarían ~${MoneyFormat.signed(margenComoVas)} al mes."
                }
            }
            is ProyeccionFutura.Estimacion.PocosDatos -> {
                // Singular only for exactly one month with data.
                val meses = if (estimacion.mesesConDatos == 1) "mes" else "meses"
                "Con ${estimacion.mesesConDatos} $meses con gastos anotados todavía no " +
                    "proyecto tu gasto: hacen falta 3."
            }
            ProyeccionFutura.Estimacion.MuyVariable ->
                "Tu gasto varía demasiado de un mes a otro para proyectarlo con honestidad."
        }
        Text(
            notaEstimacion,
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * El gráfico: dos curvas de "lo que tienes comprometido cada mes", la de
 * hoy y la de si abonas. Escala compartida entre las dos. Se oculta si no hay
 * nada comprometido o si los valores apenas varían.
 */
@Composable
private fun GraficoDeFuturos(comparacion: ProyeccionFutura.Comparacion) {
    // Both curves are pooled so they share one vertical scale.
    val todos = comparacion.comoVas + comparacion.siAbonas
    // Draws nothing when there are no points or the largest committed amount is not above 0. This
    // also guarantees minOf below has a non-empty list.
    val maximo = todos.maxOfOrNull { it.comprometido }?.takeIf { it > 0.0 } ?: return
    val minimo = todos.minOf { it.comprometido }
    // Si los valores casi no cambian, un gráfico de líneas iguales solo añade ruido.
    if (maximo - minimo < 1.0) return

    Column(modifier = Modifier.padding(top = 12.dp)) {
        // Fixed 120 dp tall, full width.
        Canvas(modifier = Modifier.fillMaxWidth().height(120.dp)) {
            // Baseline along the bottom edge, where a committed amount of 0 is drawn.
            drawLine(
                color = COMO_VAS.copy(alpha = 0.3f),
                start = androidx.compose.ui.geometry.Offset(0f, size.height),
                end = androidx.compose.ui.geometry.Offset(size.width, size.height),
            )
            linea(this, maximo, comparacion.comoVas, COMO_VAS, ancho = 5f)
            // Drawn after the grey curve and slightly thicker, so "si abonas" stays on top where
            // the lines overlap.
            linea(this, maximo, comparacion.siAbonas, moneyLogPrimary, ancho = 6f)
        }
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Punto(COMO_VAS)
            Text(" Como vas   ", style = MaterialTheme.typography.labelSmall)
            Punto(moneyLogPrimary)
            Text(" Si abonas", style = MaterialTheme.typography.labelSmall)
        }
        // The caption's range comes from the first and last months of the "como vas" list.
        Text(
            "Lo que tienes comprometido cada mes, de ${texto(comparacion.comoVas.first().mes)} " +
                "a ${texto(comparacion.comoVas.last().mes)}.",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Spreads the points evenly across the width and scales each value against maximo, with 0 at the
 * bottom edge and maximo at the top. Example: 3 points on a 300-wide, 120-high canvas give x = 0,
 * 150, 300; a value of 50 with maximo 200 gives y = 120 × (1 − 0.25) = 90.
 */
private fun linea(scope: DrawScope, maximo: Double, lista: List<ProyeccionFutura.Mes>, color: Color, ancho: Float) {
    // A single point cannot form a line, so lists with fewer than 2 points draw nothing.
    if (lista.size < 2) return
    val ruta = Path()
    lista.forEachIndexed { i, t ->
        val x = scope.size.width * i / (lista.size - 1)
        val y = scope.size.height * (1f - (t.comprometido / maximo).toFloat())
        if (i == 0) ruta.moveTo(x, y) else ruta.lineTo(x, y)
    }
    // The Stroke style outlines the path instead of filling the area under it.
    scope.drawPath(ruta, color, style = Stroke(width = ancho))
}

/**
 * An 8 dp colored circle used as a legend marker.
 */
@Composable
private fun Punto(color: Color) {
    Box(modifier = Modifier.size(8.dp).background(color, CircleShape))
}
