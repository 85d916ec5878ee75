/*
 * Draws a row of labeled vertical bars, one column per data pair, or a short no-data text when the
 * list is empty. All values go together to ejeDeBarras with the height cap. That single result is
 * then handed to BarraConEje in every column, so each bar is drawn against the same shared result.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.ui.theme.MoneyLogPrimary

/**
 * Height cap in dp, passed both to ejeDeBarras and to each BarraConEje call so the two use the
 * same limit.
 */
private const val MAX_BAR_HEIGHT_DP = 80

@Composable
fun LabeledBarChart(
    data: List<Pair<String, Double>>,
    modifier: Modifier = Modifier,
    barColor: Color = MoneyLogPrimary,
) {
    // An empty list returns right after the message, so ejeDeBarras is never called with an empty
    // value list.
    if (data.isEmpty()) {
        Text(
            LocalStrings.current.chartNoData,
            style = MaterialTheme.typography.bodySmall
        )
        return
    }

    val values = data.map { it.second }
    // Computed once from all values, before the loop.
    val bars = ejeDeBarras(values, MAX_BAR_HEIGHT_DP)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        for ((label, value) in data) {
            // With weight(1f) the columns split the row width equally; with four pairs, each
            // column gets a quarter.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "$${MoneyFormat.whole(value)}",
                    fontSize = 10.sp
                )
                BarraConEje(
                    valor = value,
                    eje = bars,
                    color = barColor,
                    maxDp = MAX_BAR_HEIGHT_DP,
                )
                Spacer(Modifier.height(4.dp))
                // A fixed 48 dp width, one line and an ellipsis stop a long label from widening
                // its column.
                Text(
                    text = label,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.width(48.dp)
                )
            }
        }
    }
}
