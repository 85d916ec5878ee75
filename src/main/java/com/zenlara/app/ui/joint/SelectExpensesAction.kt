/*
 * Narrows the shared movement-type filter to expenses only.
 */
package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

import com.zenlara.app.joint.FiltroDeMovimientos

/**
 * Action callback for the type-chip "gastos" selector.
 */
internal class SelectExpensesAction(private val tipo: MutableState<FiltroDeMovimientos.Tipo>) : () -> Unit {
    override fun invoke() {
        // This replaces any previous type choice rather than combining with it.
        tipo.value = FiltroDeMovimientos.Tipo.GASTOS
    }
}
