/*
 * Shows a floating action button that opens a dropdown of quick actions and draws the transfer and
 * debt-payment dialogs while their flags are true. The caller owns all visibility through the
 * MutableState parameters, so menu items open dialogs by setting those flags and each dialog
 * closes by clearing its flag. After a transfer or payment completes, datosCambiaron is
 * incremented as a change counter that other code can observe.
 */
package com.zenlara.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.savings.PagarDeudaForm
import com.zenlara.app.ui.settings.TransferDialog
import com.zenlara.app.ui.theme.moneyLogPrimary
import com.zenlara.app.ui.theme.moneyLogWhite
import java.time.LocalDate

/** FAB de acciones rápidas con su menú y los diálogos de transferencia y pago de deuda. */
@Composable
internal fun QuickActionsFabContent(
    userId: String,
    showQuickActionsMenu: MutableState<Boolean>,
    activeRegisterSubTab: MutableState<RegisterSubTab?>,
    pendingManualDate: MutableState<LocalDate?>,
    showPagarDeuda: MutableState<Boolean>,
    showTransferDialog: MutableState<Boolean>,
    datosCambiaron: MutableState<Int>,
) {
    Box {
        FloatingActionButton(
            onClick = {
                showQuickActionsMenu.value = true
            },
            containerColor = moneyLogPrimary,
            contentColor = moneyLogWhite,
        ) { Icon(Icons.Filled.Bolt, contentDescription = "Acciones rápidas") }

        // The menu's expanded state is read from showQuickActionsMenu, so the FAB click shows the
        // menu and a dismiss outside it hides it.
        DropdownMenu(
            expanded = showQuickActionsMenu.value,
            onDismissRequest = {
                showQuickActionsMenu.value = false
            },
        ) {
            // QuickActionsMenuContent yields a lambda that is invoked with the menu's scope, which
            // places its items inside this DropdownMenu.
            QuickActionsMenuContent(
                showQuickActionsMenu,
                activeRegisterSubTab,
                pendingManualDate,
                showPagarDeuda,
                showTransferDialog,
            ).invoke(this)
        }
    }

    if (showTransferDialog.value) {
        TransferDialog(
            userId,
            {
                showTransferDialog.value = false
            },
            {
                // Incrementing the counter, for example from 3 to 4, always yields a new value, so
                // every reader of datosCambiaron sees a change.
                datosCambiaron.value = datosCambiaron.value + 1
            },
        )
    }

    // Pagar deuda desde la FAB
    if (showPagarDeuda.value) {
        // The Context is captured here, during composition, because the onSaved callback runs
        // outside composition and cannot read LocalContext.current.
        val context = LocalContext.current
        Dialog(onDismissRequest = {
            showPagarDeuda.value = false
        }) {
            MoneyLogFormCard {
                Text(
                    "Pagar deuda",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                // A successful save closes the dialog, increments the change counter and shows a
                // confirmation message with the captured context.
                PagarDeudaForm(
                    userId = userId,
                    onSaved = {
                        showPagarDeuda.value = false
                        datosCambiaron.value++
                        MoneyLogConnectivityMonitor.showServiceMessage(context, "Pago registrado")
                    },
                )
            }
        }
    }
}
