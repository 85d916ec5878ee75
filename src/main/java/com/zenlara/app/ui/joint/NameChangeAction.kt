package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

/**
 * Action callback for the rename-draft text field's `onValueChange`.
 */
internal class NameChangeAction(private val nombreNuevo: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stores the raw text; trimming and the empty check happen only on confirm.
        nombreNuevo.value = value
    }
}
