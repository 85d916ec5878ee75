package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

// Abre el flujo de "anotar vacaciones".
internal class AnotarVacacionesAction(
    private val anotandoVacaciones: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only opens the flow. Closing it is left to whoever reads this state.
        anotandoVacaciones.value = true
    }
}
