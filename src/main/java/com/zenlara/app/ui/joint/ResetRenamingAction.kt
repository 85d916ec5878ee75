package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

/**
 * Action callback for the group-header rename dismiss button. Closes the
 * confirm UI without side effects.
 */
internal class ResetRenamingAction(private val renombrando: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The draft in `nombreNuevo` is left as typed; only the editing flag is cleared.
        renombrando.value = false
    }
}
