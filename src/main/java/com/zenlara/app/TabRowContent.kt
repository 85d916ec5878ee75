package com.zenlara.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenlara.app.ui.components.pestanaAbajo
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogWhite

/**
 * Draws one fixed-width cell per visible tab; labels must hold at least as many entries as
 * visibleTabs, matched by index, or labels[index] throws.
 */
private class TabRowContent(
    private val visibleTabs: List<MoneyLogTab>,
    private val anchoPestana: Dp,
    private val tabState: MutableState<MoneyLogTab>,
    private val labels: List<String>,
    private val estiloFinal: TextStyle
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Selection is by equality with the shared tab state, so at most one cell is highlighted,
        // and none if the current tab is not in visibleTabs.
        visibleTabs.forEachIndexed { index, tab ->
            val selected = tabState.value == tab
            Box(
                modifier = Modifier
                    .width(anchoPestana)
                    .fillMaxHeight()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = remember(tab) { TabSelectAction(tab, tabState) }
                    ),
                contentAlignment = Alignment.TopCenter
            ) {
                // The outer 2 dp horizontal padding is applied before the background, leaving a
                // gap between neighbouring selected shapes.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp)
                        .background(
                            color = if (selected) moneyLogWhite else Color.Transparent,
                            shape = pestanaAbajo
                        )
                        .padding(top = 11.dp, bottom = 11.dp, start = 2.dp, end = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Single unwrapped line, so a long label is cut off at the fixed tab width
                    // instead of growing the row height.
                    Text(
                        text = labels[index],
                        color = if (selected) moneyLogPrimary else moneyLogWhite,
                        softWrap = false,
                        maxLines = 1,
                        style = estiloFinal
                    )
                }
            }
        }
    }
}
