package com.zenlara.app.ui.settings

/**
 * Acción vacía sin argumentos.
 */
internal object ImportDataButtonNoOp : () -> Unit {
    /**
     * Returns Unit so it can be passed wherever a no-argument callback is required.
     */
    override fun invoke() = Unit
}
