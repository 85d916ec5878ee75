package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

/** Lambda `(String) -> Unit` que guarda los dígitos editados de la cantidad. */
internal class EditAmountDigitsAction(private val editAmountDigits: MutableState<String>) :
    (String) -> Unit {
    /**
     * Stores the value exactly as given, with no filtering or digit validation here.
     */
    override fun invoke(value: String) {
        editAmountDigits.value = value
    }
}
