/*
 * A no-argument callback that hides the payoff date picker by clearing its shared flag.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

class ClosePayoffDatePicker(private val showPayoffDatePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPayoffDatePicker.value = false
    }
}
