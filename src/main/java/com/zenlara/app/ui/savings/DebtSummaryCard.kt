package com.zenlara.app.ui.savings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.savings.DebtTotals
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep
import com.zenlara.app.ui.theme.moneyLogPrimaryLight

/**
 * Resumen del panel Deudas: cuánto tengo que pagar, cuánto me tienen que pagar
 * y, cuando hay importes en ambos sentidos, el neto.
 */
@Composable
fun DebtSummaryCard(
    totals: DebtTotals.Totals,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(moneyLogPrimaryLight)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // owedByMe is negated so a debt shows with a minus sign; for example, 50.0 becomes -50.0
        // and renders as "-" plus the formatted 50.0.
        SummaryRow(label = "Tengo que pagar", amount = -totals.owedByMe)
        SummaryRow(label = "Me tienen que pagar", amount = totals.owedToMe)
        // If either side is zero or below, the net row is left out and the card has just two rows.
        if (totals.owedByMe > 0.0 && totals.owedToMe > 0.0) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Neto",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = moneyLogPrimaryDeep,
                )
                // The net value uses the same signed helper, but its text uses the deeper colour,
                // unlike the amounts in SummaryRow.
                Text(
                    signed(totals.net),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = moneyLogPrimaryDeep,
                )
            }
        }
    }
}

/**
 * SummaryRow puts the label at the left edge and the signed amount at the right, spread apart by
 * SpaceBetween.
 */
@Composable
private fun SummaryRow(label: String, amount: Double) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = moneyLogPrimaryDeep,
        )
        Text(
            signed(amount),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = moneyLogPrimary,
        )
    }
}

/**
 * The sign is chosen here, not by MoneyFormat. For -12.5 the result is "-" plus
 * MoneyFormat.signed(12.5). Zero, -0.0 and NaN fail both comparisons, so they format 0.0 with no
 * prefix.
 */
fun signed(amount: Double): String = when {
    amount > 0 -> "+${MoneyFormat.signed(amount)}"
    amount < 0 -> "-${MoneyFormat.signed(-amount)}"
    else -> "${MoneyFormat.signed(0.0)}"
}
