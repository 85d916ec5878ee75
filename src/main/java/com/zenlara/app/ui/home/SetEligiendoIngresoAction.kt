package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

/** Lambda `() -> Unit` que marca que se está eligiendo un ingreso. */
internal class SetEligiendoIngresoAction(private val eligiendoIngreso: MutableState<Boolean>) :
    () -> Unit {
    /**
     * Only ever sets true; this action never clears the flag.
     */
    override fun invoke() {
        eligiendoIngreso.value = true
    }
}
