package com.zenlara.app.ui.savings

import androidx.compose.runtime.MutableState

// Actualiza el nombre del nuevo recurrente.
private class NuevoRecurrenteNombreChange(private val nombreR: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) = nombreR.write(it) }
