package com.zenlara.app.ui.components

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

// Drops the pending delete request without running it.
internal class MoneyLogConfirmDeleteDismiss(
    private val pendienteState: MutableState<Pair<String, Function0<Unit>>?>
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        // Null means no request is pending; the stored action is discarded and never invoked here.
        pendienteState.value = null
    }
}
