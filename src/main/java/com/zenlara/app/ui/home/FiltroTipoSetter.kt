/*
 * Gives a remembered callback that writes the chosen FiltroDeMovimientos.Tipo into the caller's
 * state, reusing one lambda across recompositions.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenlara.app.joint.FiltroDeMovimientos

@Composable
internal fun filtroTipoSetter(
    filtroTipo: MutableState<FiltroDeMovimientos.Tipo>,
): (FiltroDeMovimientos.Tipo) -> Unit {
    return remember { { tipo: FiltroDeMovimientos.Tipo -> filtroTipo.value = tipo } }
}
