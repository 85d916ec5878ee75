/*
 * Resets the shared movement-type filter so no type restriction applies.
 */
package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

import com.zenlara.app.joint.FiltroDeMovimientos

/**
 * Action callback for the type-chip "todos" selector.
 */
internal class SelectAllTypesAction(private val tipo: MutableState<FiltroDeMovimientos.Tipo>) : () -> Unit {
    override fun invoke() {
        // Any reader of this state recomposes with the unfiltered list.
        tipo.value = FiltroDeMovimientos.Tipo.TODOS
    }
}
