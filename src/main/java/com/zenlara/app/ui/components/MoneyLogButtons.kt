/*
 * Wraps Material 3 buttons and chips so screens share one look. The filled and outlined buttons
 * use the same rounded shape and the same two-line, ellipsized label, and differ only in colors
 * and border. The two chips cover opening a picker and toggling a filter. Every wrapper passes
 * onClick and modifier through untouched and keeps no state of its own.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenlara.app.ui.theme.MoneyLogPrimary
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import com.zenlara.app.ui.theme.MoneyLogPrimaryLight
import com.zenlara.app.ui.theme.MoneyLogWhite

/**
 * One shape serves both buttons, so a primary and a secondary button placed side by side have
 * matching corners.
 */
private val FormaBoton = RoundedCornerShape(14.dp)

/** Botón lleno en lila: la acción principal de la pantalla. */
@Composable
fun MoneyLogPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Only the enabled container and content colors are set, so the disabled look comes from
    // Material's defaults.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = FormaBoton,
        colors = ButtonDefaults.buttonColors(containerColor = MoneyLogPrimary, contentColor = MoneyLogWhite),
    ) {
        // A long label wraps to a second line and is then cut with an ellipsis instead of making
        // the button taller.
        Text(text, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Botón con borde lila: acciones secundarias, junto a un botón principal o solas. */
@Composable
fun MoneyLogSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The border is a fixed 1dp lilac stroke, so it keeps that color even when enabled is false.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = FormaBoton,
        border = BorderStroke(1.dp, MoneyLogPrimary),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MoneyLogPrimaryDeep),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Chip que muestra lo elegido y abre su selector (menú, fecha) al tocarlo. */
@Composable
fun MoneyLogChipButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // There is no enabled parameter, and the arrow icon has no content description, so
    // accessibility services read only the label.
    AssistChip(
        onClick = onClick,
        label = { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = modifier,
        trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
    )
}

/** Chip de filtro: lila claro cuando está elegido. */
@Composable
fun MoneyLogFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the selected colors are changed. selected comes from the caller, so the chip shows a
    // new state only after onClick leads the caller to pass a different value.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = modifier,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MoneyLogPrimaryLight,
            selectedLabelColor = MoneyLogPrimaryDeep,
        ),
    )
}
