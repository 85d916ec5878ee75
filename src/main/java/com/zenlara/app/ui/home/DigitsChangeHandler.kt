/*
 * Input callback that copies each new text unchanged into the shared digits state.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

internal class DigitsChangeHandler(
    private val digitos: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        digitos.value = it
    }
}
