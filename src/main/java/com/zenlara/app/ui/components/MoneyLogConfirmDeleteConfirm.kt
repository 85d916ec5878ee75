package com.zenlara.app.ui.components

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

// Closes the pending delete request, then runs its action.
internal class MoneyLogConfirmDeleteConfirm(
    private val accion: Function0<Unit>,
    private val pendienteState: MutableState<Pair<String, Function0<Unit>>?>
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        // Cleared before the action runs, so the request is already closed if the action throws,
        // and a request the action sets is not overwritten.
        pendienteState.value = null
        accion.invoke()
    }
}
