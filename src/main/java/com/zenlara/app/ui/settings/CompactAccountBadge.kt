/*
 * Draws an account's name on one row between a 16 dp wallet icon and, when showAddIcon is true, a
 * 16 dp plus icon.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Nombre de una cuenta en una línea, con su ícono; [showAddIcon] añade un "+" al final. */
@Composable
internal fun CompactAccountBadge(name: String, showAddIcon: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both icons pass a null content description, so accessibility services treat them as
        // decorative and read only the name.
        Icon(Icons.Filled.AccountBalanceWallet, contentDescription = null, modifier = Modifier.size(16.dp))
        // The leading space keeps the name off the icon. A long name is cut to a single line
        // ending in an ellipsis instead of wrapping.
        Text(" $name", maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (showAddIcon) Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
    }
}
