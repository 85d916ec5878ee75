package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

/** Cierra el diálogo de confirmación de salir del grupo. */
internal class DismissLeaveConfirmAction(private val confirmarSalida: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Null means no confirmation is open.
        confirmarSalida.value = null
    }
}
