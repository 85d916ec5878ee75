package com.zenlara.app.ui.savings

import androidx.compose.runtime.MutableState

// Actualiza el tipo de día del nuevo recurrente.
private class NuevoRecurrenteTipoChange(private val tipoDeDia: MutableState<String?>) : (String?) -> Unit { override fun invoke(s: String?) = tipoDeDia.write(s) }
