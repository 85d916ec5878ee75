/*
 * Draws one transaction row inside an existing Row: an icon bubble, a text column that takes the
 * remaining width, and a trailing signed amount. The icon and the +/- sign are picked from the
 * expense source and the income flag, while the amount colour comes from the caller.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlara.app.data.model.Expense
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.ui.components.MoneyLogIconBubble
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep

/** Contenido de una fila: burbuja con el icono, título, subtítulo opcional
 *  y la cantidad con signo. */
@Composable
internal fun RowScope.ExpenseRowContent(
    expense: Expense,
    esIngreso: Boolean,
    color: Color,
    titulo: String,
    subtitulo: String,
) {
    // A source of "transfer" is checked first, so a transfer shows the transfer icon even when
    // esIngreso is true.
    MoneyLogIconBubble(
        when {
            expense.source == "transfer" -> "🔄"
            esIngreso -> "💰"
            else -> "🧾"
        }
    )
    // weight(1f) gives this column all width left after the bubble and the amount, so a long title
    // is ellipsized instead of pushing the amount off the row.
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(start = 10.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            titulo,
            color = moneyLogPrimaryDeep,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // An empty subtitle draws nothing, leaving only the title line.
        if (subtitulo.isNotEmpty()) {
            Text(
                subtitulo,
                color = moneyLogPrimaryDeep.copy(alpha = 0.7f),
                fontSize = 13.sp,
                maxLines = 1
            )
        }
    }
    // The +/- prefix depends only on esIngreso and goes before MoneyFormat.signed's text; softWrap
    // off keeps the amount on one line.
    Text(
        "${if (esIngreso) "+" else "-"}${MoneyFormat.signed(expense.amount)}",
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1
    )
}
