package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.ui.components.MoneyLogIconBubble
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep

/**
 * Fila de una suscripción/gasto fijo en el detalle del día. No lleva lápiz ni
 * papelera, y el monto va con signo `-` porque son egresos.
 */
@Composable
internal fun RowScope.RecurringExpenseRow(item: RecurringExpense) {
    MoneyLogIconBubble("\uD83D\uDD01")
    // The name is trimmed so stray spaces do not push the text out of line with the bubble and
    // take space from the amount.
    Text(
        text = item.name.trim(),
        modifier = Modifier
            .weight(1f)
            .padding(start = 10.dp, end = 8.dp),
        fontSize = 15.sp,
        color = MoneyLogPrimaryDeep,
        fontWeight = FontWeight.Bold
    )
    // The amount always gets a leading minus because these rows are expenses; it assumes
    // MoneyFormat.signed adds no sign of its own to a positive amount, otherwise a double sign
    // would appear.
    Text(
        text = "-${MoneyFormat.signed(item.amount)}",
        fontSize = 15.sp,
        color = ExpenseColor,
        fontWeight = FontWeight.Bold
    )
}
