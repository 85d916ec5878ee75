package com.zenlara.app.ui.savings

import androidx.compose.runtime.MutableState

// Confirma el diálogo de nuevo recurrente con el nombre, el monto, el día y el tipo de día elegidos.
private class NuevoRecurrenteCrear(
    private val onCrear: (String, Double, Int, String) -> Unit,
    private val monto: Double?, private val diaOk: Int?,
    private val nombreR: MutableState<String>, private val tipoDeDia: MutableState<String>,
) : () -> Unit { override fun invoke() = onCrear(nombreR.read().trim(), monto!!, diaOk!!, tipoDeDia.read()) }
