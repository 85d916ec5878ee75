package com.zenlara.app.ui.summary

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep

/** Una tarjeta del Resumen: su título arriba y el contenido debajo. */
@Composable
fun SummaryCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    MoneyLogFormCard(modifier = Modifier.padding(vertical = 6.dp), padding = 16.dp) {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = moneyLogPrimaryDeep,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        content()
    }
}
