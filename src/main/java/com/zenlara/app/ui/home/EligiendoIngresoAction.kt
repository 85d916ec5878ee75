/*
 * Opens the income picker by setting eligiendoIngreso to true, and nothing here resets it.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

// Abre el selector de ingreso.
internal class EligiendoIngresoAction(
    private val eligiendoIngreso: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        eligiendoIngreso.value = true
    }
}
