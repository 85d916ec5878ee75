package com.zenlara.app.ui.categories

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.ui.theme.moneyLogPrimary

@Composable
internal fun PromedioConVariacion(
    average: Double,
    current: Double
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // With an average of zero or below there is nothing to compare against, so only the
        // average is shown.
        if (average > 0) {
            val diff = current - average
            // Differences under 0.01 in absolute value are hidden, so rounding noise never shows
            // as a change. Example: current 120.5 and average 100 give diff 20.5, shown with a "+"
            // in the "ocio" colour; a drop below average uses the "esencial" colour.
            if (kotlin.math.abs(diff) >= 0.01) {
                // Only a positive difference gets an explicit "+" here.
                val diffPrefix = if (diff > 0) "+" else ""
                Text(
                    "$diffPrefix${MoneyFormat.full(diff)}",
                    modifier = Modifier.padding(end = 6.dp),
                    color = categoryTypeColor(if (diff > 0) "ocio" else "esencial"),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Text(MoneyFormat.signed(average), color = moneyLogPrimary, fontWeight = FontWeight.Bold)
    }
}


@Composable
private fun FlechaSubcategorias(
    expanded: Boolean,
    count: Int,
    onClick: () -> Unit
) {
    // clip comes before background and clickable, so both the tint and the press ripple follow the
    // rounded corners.
    Box(
        modifier = Modifier
            .padding(start = 8.dp)
            .fillMaxHeight()
            .width(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(moneyLogPrimary.copy(alpha = 0.08f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The plural "s" is added for every count except 1, including 0.
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = if (expanded) "Ocultar subcategorías" else "Ver $count subcategoría${if (count == 1) "" else "s"}",
                tint = moneyLogPrimary
            )
            Text(
                count.toString(),
                color = moneyLogPrimary,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
