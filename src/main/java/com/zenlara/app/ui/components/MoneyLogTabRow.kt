/*
 * Draws a horizontal row of tabs on the primary colour. The selected tab has a white background
 * and larger bold text, and the others use smaller, dimmed white text. Every tab gets one shared
 * width, found by measuring each label in the selected style, so tabs keep their size when the
 * selection moves. The caller holds the selection; taps only pass the item to onSelect.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogWhite

/** Estilo de la pestaña elegida (19 Bold); también se usa para medir el ancho común de todas. */
private val ESTILO_ELEGIDA = TextStyle(
    fontSize = 19.sp,
    fontWeight = FontWeight.Bold,
)
/**
 * Style for unselected tabs, smaller than the selected style, so its text fits inside the width
 * measured with the larger style.
 */
private val ESTILO_SUELTA = TextStyle(
    fontSize = 16.sp,
    fontWeight = FontWeight.SemiBold,
)

/**
 * Selector genérico con fondo del color primario y seleccionada blanca.
 * Todas las pestañas del mismo ancho = ancho de la pestaña elegida (grande); las sueltas en más chico y centradas.
 */
@Composable
fun <T> MoneyLogTabRow(
    items: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    itemModifier: (T) -> Modifier = { Modifier },
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Labels are rebuilt on every recomposition but serve as a remember key, so measuring runs
    // again only when the list's contents change.
    val labels = items.map(label)
    // Ancho de la pestaña (estilo elegida) + padding; así todas las pestañas tienen el mismo tamaño.
    val anchoTab = remember(labels, textMeasurer, density) {
        with(density) {
            // The widest label in the selected style sets the width; an empty item list gives 0
            // instead of throwing.
            val maxAnchoPx = labels.maxOfOrNull { texto ->
                textMeasurer.measure(texto, ESTILO_ELEGIDA).size.width
            } ?: 0
            // Example: a widest label of 200 px at density 2 gives 100 dp + 40 dp = 140 dp per
            // tab; the Box adds no horizontal padding, so these 40 dp are the only side space.
            maxAnchoPx.toDp() + 40.dp
        }
    }
    MoneyLogScrollableRow(
        modifier = modifier.background(moneyLogPrimary),
        surfaceColor = moneyLogPrimary,
        chevronColor = moneyLogWhite.copy(alpha = 0.9f),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        contentPadding = PaddingValues(start = 4.dp, end = 4.dp, top = 8.dp, bottom = 0.dp),
    ) {
        items.forEachIndexed { index, item ->
            val isSelected = item == selected
            // Width comes before clickable so the whole fixed width responds to taps, and
            // background comes before padding so the white fill covers the 10 dp vertical padding;
            // indication = null removes the ripple.
            Box(
                modifier = itemModifier(item)
                    .width(anchoTab)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onSelect(item) },
                    )
                    .background(if (isSelected) moneyLogWhite else Color.Transparent, pestanaArriba)
                    .padding(horizontal = 0.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Text reuses the precomputed label, and a single line with ellipsis keeps labels
                // wider than the measured width from wrapping.
                Text(
                    text = labels[index],
                    style = if (isSelected) ESTILO_ELEGIDA else ESTILO_SUELTA,
                    color = if (isSelected) moneyLogPrimary else moneyLogWhite.copy(alpha = 0.75f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
