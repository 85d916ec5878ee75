/*
 * Shows a horizontally scrolling row whose edges fade into the surface color, with a chevron,
 * wherever more content lies past that edge. The row and both edge overlays read one shared scroll
 * state. The overlays are stacked in a Box after the row, so they draw on top of it.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun MoneyLogScrollableRow(
    modifier: Modifier = Modifier,
    surfaceColor: Color,
    chevronColor: Color = ChevronColor,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(8.dp),
    contentPadding: PaddingValues = PaddingValues(8.dp),
    content: @Composable RowScope.() -> Unit
) {
    // Remembered so the scroll position survives recomposition, and read again below to decide
    // which edge overlays to show.
    val scrollState = rememberScrollState()
    // The caller's modifier goes on this outer Box, not on the Row, so sizing and placement apply
    // to the row and its overlays together.
    Box(modifier.fillMaxWidth()) {
        // The padding comes after horizontalScroll, so it sits inside the scrolled content and
        // scrolls away with the items.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState)
                .padding(contentPadding),
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.Top,
            content = content,
        )
        // Fade and chevron hint on each edge that still has content to scroll to
        if (scrollState.canScrollBackward) {
            // matchParentSize covers the Box without changing its measured size. With no explicit
            // start or end, the gradient spans the full width, so a 300 dp row fades over its
            // first 48 dp (0.16 × 300).
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.horizontalGradient(
                            0f to surfaceColor,
                            FADE_FRACTION to Color.Transparent,
                        ),
                    ),
            )
            EdgeChevron(
                Icons.Filled.ChevronLeft,
                chevronColor,
                Modifier.align(Alignment.CenterStart),
            )
        }
        if (scrollState.canScrollForward) {
            // Mirrors the left fade: transparent up to 84% of the width, reaching the surface
            // color at the right edge.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.horizontalGradient(
                            (1f - FADE_FRACTION) to Color.Transparent,
                            1f to surfaceColor,
                        ),
                    ),
            )
            EdgeChevron(
                Icons.Filled.ChevronRight,
                chevronColor,
                Modifier.align(Alignment.CenterEnd),
            )
        }
    }
}

@Composable
private fun EdgeChevron(icon: ImageVector, tint: Color, modifier: Modifier = Modifier) {
    // A null contentDescription leaves the chevron out of accessibility, since it only hints at
    // scrolling.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = modifier
            .padding(horizontal = 1.dp)
            .size(18.dp),
        tint = tint,
    )
}

private val ChevronColor = Color(0xFF9E9E9E)
/**
 * Share of the row's width that each edge fade covers.
 */
private const val FADE_FRACTION = 0.16f
