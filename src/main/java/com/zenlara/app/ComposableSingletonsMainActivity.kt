/*
 * Holds the label and the icon of each of the five quick-action menu items as lambdas on a single
 * object, so every recomposition reuses the same instances instead of building new ones. Items
 * come in pairs: each ...Text lambda goes with the ...Icon lambda of the same prefix.
 */
package com.zenlara.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Text and icon of each item of the quick-actions menu, shared by every recomposition. */
internal object ComposableSingletonsMainActivity {
    val receiptItemText: @Composable () -> Unit = { Text("Escanear recibo") }
    /**
     * With a null contentDescription, accessibility services skip the icon, so the item's meaning
     * rests on its paired Text lambda.
     */
    val receiptItemIcon: @Composable () -> Unit = { Icon(Icons.Filled.ReceiptLong, contentDescription = null) }
    val manualItemText: @Composable () -> Unit = { Text("Anotar a mano") }
    val manualItemIcon: @Composable () -> Unit = { Icon(Icons.Filled.Edit, contentDescription = null) }
    val debtPaymentItemText: @Composable () -> Unit = { Text("Pagar deuda") }
    val debtPaymentItemIcon: @Composable () -> Unit = { Icon(Icons.Filled.Payments, contentDescription = null) }
    val classifyItemText: @Composable () -> Unit = { Text("Clasificar") }
    val classifyItemIcon: @Composable () -> Unit = { Icon(Icons.Filled.Category, contentDescription = null) }
    val transferItemText: @Composable () -> Unit = { Text("Transferir") }
    val transferItemIcon: @Composable () -> Unit = { Icon(Icons.Filled.SwapHoriz, contentDescription = null) }
}
