/*
 * Callback that stops editing by clearing the shared state holding the checklist item under edit.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.PaydayChecklistItem

private class ClearEditingAction(
    private val editandoItem: MutableState<PaydayChecklistItem?>,
) : () -> Unit {
    override fun invoke() {
        editandoItem.value = null
    }
}
