/*
 * Builds the quick-actions dropdown as five menu items, each pairing a text and icon from
 * ComposableSingletonsMainActivity with a click-handler object. Every handler first clears the
 * shared menu-visibility flag. It then either sets activeRegisterSubTabState to RECEIPT, MANUAL or
 * CLASSIFY, or raises the debt-payment or transfer dialog flag. All state holders come from the
 * caller, so this class only wires them together and keeps no state of its own.
 */
package com.zenlara.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

// Items of the quick-actions dropdown; each one closes the menu and opens its target.
internal class QuickActionsMenuContent(private val showQuickActionsMenuState: MutableState<Boolean>, private val activeRegisterSubTabState: MutableState<RegisterSubTab?>, private val pendingManualDateState: MutableState<LocalDate?>, private val showPagarDeudaState: MutableState<Boolean>, private val showTransferDialogState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(dropdownMenuScope: ColumnScope) {
        // remember with no keys keeps one handler per item across recompositions, bound to the
        // state holders captured on first composition.
        DropdownMenuItem(text = ComposableSingletonsMainActivity.receiptItemText, onClick = remember { SelectReceiptTab(showQuickActionsMenuState, activeRegisterSubTabState) }, leadingIcon = ComposableSingletonsMainActivity.receiptItemIcon)
        // Besides switching to MANUAL, this handler also clears pendingManualDateState.
        DropdownMenuItem(text = ComposableSingletonsMainActivity.manualItemText, onClick = remember { SelectManualTab(showQuickActionsMenuState, pendingManualDateState, activeRegisterSubTabState) }, leadingIcon = ComposableSingletonsMainActivity.manualItemIcon)
        DropdownMenuItem(text = ComposableSingletonsMainActivity.debtPaymentItemText, onClick = remember { ShowDebtPaymentDialog(showQuickActionsMenuState, showPagarDeudaState) }, leadingIcon = ComposableSingletonsMainActivity.debtPaymentItemIcon)
        DropdownMenuItem(text = ComposableSingletonsMainActivity.classifyItemText, onClick = remember { SelectClassifyTab(showQuickActionsMenuState, activeRegisterSubTabState) }, leadingIcon = ComposableSingletonsMainActivity.classifyItemIcon)
        DropdownMenuItem(text = ComposableSingletonsMainActivity.transferItemText, onClick = remember { ShowTransferDialog(showQuickActionsMenuState, showTransferDialogState) }, leadingIcon = ComposableSingletonsMainActivity.transferItemIcon)
    }
}
