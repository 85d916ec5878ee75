package com.zenlara.app.ui.savings

import androidx.compose.runtime.MutableState

/**
 * Dismiss action for the create-account dialog. It only resets the flag, so the account list and
 * the selection stay unchanged.
 */
private class HideCreateAccountDialog(
    private val creandoCuentaPorcentaje: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        `SavingsGoalsScreen$lambda$71`(
            creandoCuentaPorcentaje,
            false
        )
    }
}
