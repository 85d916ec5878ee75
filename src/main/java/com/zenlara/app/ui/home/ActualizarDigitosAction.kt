package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

// Actualiza los dígitos del monto mientras se edita.
internal class ActualizarDigitosAction(
    private val editingAmountDigits: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores the text as given, with no filtering or parsing here.
        editingAmountDigits.value = it
    }
}
