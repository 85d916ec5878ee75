/*
 * Renders a modal dialog with one category's figures for the month. CategoryDetailDialog asks
 * CategorySpendComparison to compare this month's spend with the six-month average. It hands that
 * result to ComparisonLine for a sentence, and the raw amounts to ComparisonBars, which sizes up
 * to two Bar rows against the larger amount. DetailRow lays out the label and amount pairs for
 * income and balance. Tapping outside the dialog and pressing the confirm button both call the
 * same onDismiss, so the caller decides when the dialog leaves the composition.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.home.CategorySpendComparison
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import com.zenlara.app.ui.theme.moneyLogPrimaryLight
import kotlin.math.roundToInt

/** Detalle de una categoría: gasto del mes, comparación con el promedio de seis meses e ingreso y saldo si hay ingreso. */
@Composable
fun CategoryDetailDialog(
    categoryName: String,
    categoryColor: Color,
    monthlySpend: Double,
    monthlyIncome: Double,
    balance: Double,
    sixMonthAverage: Double,
    shareOfTotal: Double?,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    // The comparison is recomputed on each composition from the two amounts passed in, so it
    // always matches the figures shown above it.
    val comparison = CategorySpendComparison.of(monthlySpend, sixMonthAverage)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(s.okButton) } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 14 dp rounded swatch in the category colour, the same colour the "this month"
                // bar uses below.
                Box(
                    Modifier.size(14.dp).clip(RoundedCornerShape(4.dp)).background(categoryColor),
                )
                Text(
                    categoryName,
                    modifier = Modifier.padding(start = 8.dp),
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Column {
                    Text(
                        MoneyFormat.signed(monthlySpend).toString(),
                        fontWeight = FontWeight.Bold,
                        fontSize = 32.sp,
                        color = moneyLogPrimaryDeep,
                    )
                    Text(
                        buildString {
                            append(s.categoryDetailMonthlySpend)
                            // The share is rounded to a whole percent, so 33.6 shows as 34%. The
                            // suffix is left out entirely when shareOfTotal is null.
                            if (shareOfTotal != null) append(" · ${shareOfTotal.roundToInt()}% de tu gasto")
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                ComparisonLine(comparison = comparison, average = sixMonthAverage)
                ComparisonBars(monthlySpend = monthlySpend, average = sixMonthAverage, categoryColor = categoryColor)
                // Income and balance appear only for positive income. With zero or negative
                // income, both rows are hidden, including the balance.
                if (monthlyIncome > 0) {
                    DetailRow(s.categoryDetailMonthlyIncome, monthlyIncome)
                    DetailRow(s.categoryDetailBalance, balance)
                }
            }
        },
    )
}

@Composable
private fun ComparisonLine(
    comparison: CategorySpendComparison.Comparison,
    average: Double,
) {
    // The when covers every Direction, so each comparison yields exactly one sentence.
    val text = when (comparison.direction) {
        CategorySpendComparison.Direction.NO_BASELINE ->
            "Es el primer mes con gasto aquí, así que todavía no hay promedio con qué compararlo."
        CategorySpendComparison.Direction.SAME ->
            "Va igual que tu promedio de ${MoneyFormat.signed(average)}."
        CategorySpendComparison.Direction.ABOVE -> {
            // For ABOVE and BELOW, the comparison must carry a non-null percentChange, or this
            // force-unwrap throws during composition. The same holds at the BELOW branch.
            val pct = comparison.percentChange!!
            "↑ ${MoneyFormat.signed(comparison.difference)} más que tu promedio " +
                "(${pct.roundToInt()}% arriba de ${MoneyFormat.signed(average)})."
        }
        CategorySpendComparison.Direction.BELOW -> {
            val pct = comparison.percentChange!!
            "↓ ${MoneyFormat.signed(comparison.difference)} menos que tu promedio " +
                "(${pct.roundToInt()}% abajo de ${MoneyFormat.signed(average)})."
        }
    }
    Text(text = text, style = MaterialTheme.typography.bodyMedium, color = moneyLogPrimaryDeep)
}

@Composable
private fun ComparisonBars(
    monthlySpend: Double,
    average: Double,
    categoryColor: Color,
) {
    // Both bars are scaled against the larger of the two amounts, so the bigger one fills the
    // track. For a spend of 150 and an average of 100, this month gets 1.0 and the average gets
    // about 0.67.
    val scale = maxOf(monthlySpend, average)
    // When neither amount is positive, no bars are drawn. This also keeps the divisions below off
    // a zero scale.
    if (scale <= 0.0) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Bar(label = "Este mes", fraction = (monthlySpend / scale).toFloat(), color = categoryColor)
        // The average bar is skipped when there is no positive average, leaving only this month's
        // bar.
        if (average > 0.0) {
            Bar(label = "Tu promedio", fraction = (average / scale).toFloat(), color = moneyLogPrimaryDeep.copy(alpha = 0.38f))
        }
    }
}

@Composable
private fun Bar(
    label: String,
    fraction: Float,
    color: Color,
) {
    Column {
        Text(text = label, style = MaterialTheme.typography.bodySmall)
        // The outer Box is the full-width tinted track. The inner Box is stacked on top of it from
        // the start edge as the filled part.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(moneyLogPrimaryLight.copy(alpha = 0.35f)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(color),
            )
        }
    }
}

@Composable
private fun DetailRow(
    label: String,
    amount: Double,
) {
    // SpaceBetween pins the label to the start and the amount to the end of the full-width row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = MoneyFormat.signed(amount).toString(),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
            color = moneyLogPrimary,
        )
    }
}
