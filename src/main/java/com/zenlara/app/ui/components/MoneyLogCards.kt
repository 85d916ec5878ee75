/*
 * Provides the card and heading building blocks that screens are laid out with: a padded form card
 * holding a column, a full-width row card with a colored stripe on its left edge, a section title,
 * a divider and a round emoji badge. Each takes the caller's modifier first and adds its own
 * padding or size after it, so any padding the caller passes sits outside the spacing these
 * helpers add.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlara.app.ui.theme.FredokaTitle
import com.zenlara.app.ui.theme.MoneyLogPrimary
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import com.zenlara.app.ui.theme.MoneyLogPrimaryLight
import com.zenlara.app.ui.theme.MoneyLogWhite

/** Tarjeta blanca redondeada que agrupa un formulario o un bloque de la pantalla. */
@Composable
fun MoneyLogFormCard(
    modifier: Modifier = Modifier,
    padding: Dp = 20.dp,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // contentColor makes child texts and icons default to the deep lilac unless they set their own
    // color.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MoneyLogWhite, contentColor = MoneyLogPrimaryDeep),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // The padding parameter is applied inside the card, while any padding in modifier lands
        // outside it. content runs in ColumnScope, so children can use weight and horizontal
        // alignment.
        Column(Modifier.padding(padding), verticalArrangement = verticalArrangement, content = content)
    }
}

/** Renglón en tarjeta con una franja de color a la izquierda. */
@Composable
fun MoneyLogCard(
    modifier: Modifier = Modifier,
    stripeColor: Color = MoneyLogPrimary,
    containerColor: Color = MoneyLogWhite,
    content: @Composable RowScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card stretches to the width it
    // is offered, bounded only by a size the caller set earlier in the chain.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor, contentColor = MoneyLogPrimaryDeep),
    ) {
        // IntrinsicSize.Min gives the row the height its content needs. That is what lets the
        // stripe's fillMaxHeight match the content instead of taking all the height available.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Box(Modifier.width(4.dp).fillMaxHeight().background(stripeColor))
            // weight(1f) gives the content all the width left after the 4dp stripe.
            Row(
                Modifier.weight(1f).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}

/** Título de sección, en la letra de los títulos. */
@Composable
fun MoneyLogSectionHeader(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so these fixed paddings are added on top of any padding
    // it already carries.
    Text(
        text = text,
        modifier = modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        color = MoneyLogPrimaryDeep,
        fontFamily = FredokaTitle,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
    )
}

/** Línea lila clara entre secciones. */
@Composable
fun MoneyLogSectionDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier.padding(vertical = 8.dp), color = MoneyLogPrimaryLight)
}

/** Ícono del emoji dentro de un círculo lila claro, al inicio de un renglón. */
@Composable
fun MoneyLogIconBubble(emoji: String, modifier: Modifier = Modifier) {
    // clip comes before background so the lilac fill is cut to the circle. The emoji is drawn at
    // 20dp, half of the 40dp bubble.
    Box(
        modifier.size(40.dp).clip(CircleShape).background(MoneyLogPrimaryLight),
        contentAlignment = Alignment.Center,
    ) {
        IconoLinea(emoji, 20.dp)
    }
}
