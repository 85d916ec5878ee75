/*
 * Click handler that opens the balance date picker by setting its visibility flag.
 */
package com.zenlara.app.ui.savings

import androidx.compose.runtime.MutableState

class ShowBalanceDatePickerAction(
    private val showBalanceDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBalanceDatePicker.value = true
    }
}
