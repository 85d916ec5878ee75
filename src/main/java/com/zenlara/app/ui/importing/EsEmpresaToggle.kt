/*
 * Toggle callback that forwards each new Boolean to onEsEmpresa along with madre.
 */
package com.zenlara.app.ui.importing

private class EsEmpresaToggle(
    private val onEsEmpresa: (String, Boolean) -> Unit,
    private val madre: String,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = onEsEmpresa(madre, v)
}
