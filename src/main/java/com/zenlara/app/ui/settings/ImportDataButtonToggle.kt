package com.zenlara.app.ui.settings

/**
 * Acción vacía que ignora el valor recibido.
 */
internal object ImportDataButtonToggle : (Boolean) -> Unit {
    /**
     * The checked value is dropped, so toggling never changes any state.
     */
    override fun invoke(checked: Boolean) = Unit
}
