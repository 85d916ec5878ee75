/*
 * Click callback that sets abiertoDelegate to false, then calls onTipoNueva with the stored nombre
 * and clave.
 */
package com.zenlara.app.ui.importing

import androidx.compose.runtime.MutableState

private class CreateTypeClick(
    private val onTipoNueva: (String, String) -> Unit,
    private val nombre: String,
    private val clave: String,
    private val abiertoDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        abiertoDelegate.value = false
        onTipoNueva(nombre, clave)
    }
}
