/*
 * Puts the screen into rename mode by setting renombrandoState to true when invoked.
 */
package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

/** Entra en modo renombre. */
internal class StartRenameAction(
    private val renombrandoState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        setRenombrando(renombrandoState, true)
    }
}
