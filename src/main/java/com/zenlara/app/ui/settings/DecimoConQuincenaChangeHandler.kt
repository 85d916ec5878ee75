/*
 * Copies each toggle value into the shared decimoConQuincena state, so composables that read it
 * recompose.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

internal class DecimoConQuincenaChangeHandler(
    private val decimoConQuincena: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        decimoConQuincena.value = value
    }
}
