/*
 * Draws the month's spending by category as a ring, with a matching legend and a table. The ring
 * and its tap handler walk the slices in the same order with the same sweep: each non-negative
 * amount over the total, times 360 degrees, starting at twelve o'clock and going clockwise. A tap
 * therefore lands on the slice drawn under it. Ring and legend both take colors from
 * DonutPalette.colorFor(slice, index), so they match when given the same list in the same order.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.atan2
import androidx.compose.ui.unit.dp
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.ui.theme.MoneyLogPrimaryLight

/** Dona del gasto del mes por categoría; tocar una porción la abre. */
@Composable
internal fun DonutChart(slices: List<DonutSlice>, loading: Boolean, onSliceSelected: (DonutSlice) -> Unit) {
    // Negative amounts count as zero: for 30, -10 and 70 the total is 100, and the negative slice
    // gets no arc.
    val total = slices.sumOf { it.amount.coerceAtLeast(0.0) }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Keyed on slices and total, so the gesture handler restarts with the new list instead of
        // keeping the one it first captured.
        Canvas(Modifier.size(160.dp).pointerInput(slices, total) {
            // Taps are ignored when nothing is positive, which keeps total out of the division.
            // Distance from the center is not checked, so the hole and the corners count too. A
            // tap straight above the center gives atan2 -90, plus 450 is 360, mod 360 is 0; a tap
            // straight to the right gives 90.
            detectTapGestures { tap ->
                if (total <= 0.0) return@detectTapGestures
                // Ángulo del toque medido desde las 12 en sentido horario, como se dibujan las porciones.
                val deg = (Math.toDegrees(atan2((tap.y - size.height / 2).toDouble(), (tap.x - size.width / 2).toDouble())) + 450.0) % 360.0
                var acc = 0.0
                // Stops at the first slice whose running end passes the angle. With 25 and 75, the
                // first slice covers 0 up to 90, and a tap at exactly 90 goes to the second. A
                // zero-amount slice never matches, since it does not move the running end.
                slices.firstOrNull { acc += it.amount.coerceAtLeast(0.0) / total * 360.0; deg < acc }?.let(onSliceSelected)
            }
        }) {
            val stroke = 28.dp.toPx()
            val arc = Size(size.width - stroke, size.height - stroke)
            // The stroke is centered on the arc path, so the arc box is inset by half the stroke
            // on every side to keep the 28dp ring inside the canvas.
            val topLeft = Offset(stroke / 2, stroke / 2)
            if (loading || total <= 0.0) {
                drawArc(MoneyLogPrimaryLight, 0f, 360f, false, topLeft, arc, style = Stroke(stroke))
                return@Canvas
            }
            // -90 is twelve o'clock in drawArc's angles, where 0 points right and angles grow
            // clockwise, matching the tap math.
            var start = -90f
            slices.forEachIndexed { i, slice ->
                val sweep = (slice.amount.coerceAtLeast(0.0) / total * 360.0).toFloat()
                drawArc(DonutPalette.colorFor(slice, i), start, sweep, false, topLeft, arc, style = Stroke(stroke))
                start += sweep
            }
        }
        Text(if (loading) "—" else MoneyFormat.signed(total), style = MaterialTheme.typography.titleMedium)
    }
}

/** Leyenda de la dona: color, categoría y monto de cada porción. */
@Composable
internal fun DonutLegend(slices: List<DonutSlice>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        slices.forEachIndexed { i, slice ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(10.dp).background(DonutPalette.colorFor(slice, i), CircleShape))
                Text(slice.categoryName, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // The amount is shown as given, negative included, while the ring clamps it to
                // zero.
                Text(MoneyFormat.signed(slice.amount), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Tabla con todas las categorías: gasto y lo que queda del presupuesto. */
@Composable
internal fun DonutBreakdownTable(slices: List<DonutSlice>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        slices.forEach { slice ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(slice.categoryName, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                Text(MoneyFormat.signed(slice.amount), style = MaterialTheme.typography.bodySmall)
                // The remaining-budget text appears only when remaining is non-null, so rows
                // without it have two columns.
                slice.remaining?.let { Text("quedan ${MoneyFormat.signed(it)}", style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
