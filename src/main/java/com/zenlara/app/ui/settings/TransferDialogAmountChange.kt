/*
 * Stores the new amount digits and resets the warning-accepted flag, so an earlier acceptance does
 * not carry over to a changed amount.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

private fun TransferDialogAmountChange(
    transferAmountDigitsState: MutableState<String>,
    transferWarningAcceptedState: MutableState<Boolean>,
    newDigits: String
) {
    transferAmountDigitsState.value = newDigits
    transferWarningAcceptedState.value = false
}
