package com.zenlara.app.ui.importing

/**
 * Shared callback for slots that take a name and key but need no reaction.
 */
internal object NoOpPairCallback : (String, String) -> Unit {
    override fun invoke(nombre: String, clave: String) {
        // Sin acción por defecto.
    }
}
