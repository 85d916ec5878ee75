/*
 * Copies each toggle value into the shared receivesDecimo state, so composables that read it
 * recompose.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

internal class ReceivesDecimoChangeHandler(
    private val receivesDecimo: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receivesDecimo.value = value
    }
}
