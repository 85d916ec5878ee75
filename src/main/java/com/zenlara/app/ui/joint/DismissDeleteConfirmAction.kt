package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

/** Cancela el diálogo de borrado del grupo. */
internal class DismissDeleteConfirmAction(
    private val confirmarBorrarState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only hides the dialog. The group and its members are not touched.
     */
    override fun invoke(): Unit {
        setConfirmarBorrar(confirmarBorrarState, false)
    }
}
