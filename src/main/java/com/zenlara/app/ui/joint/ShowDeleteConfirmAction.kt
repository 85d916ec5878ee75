package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

/** Abre el diálogo de borrado del grupo. */
internal class ShowDeleteConfirmAction(
    private val confirmarBorrarState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only opens the dialog. ConfirmDeleteGroupAction does the deleting.
     */
    override fun invoke(): Unit {
        setConfirmarBorrar(confirmarBorrarState, true)
    }
}
