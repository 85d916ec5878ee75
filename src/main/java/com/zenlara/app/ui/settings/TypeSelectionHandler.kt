/*
 * Stores the selected schedule type string in the shared type state without checking it.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

internal class TypeSelectionHandler(
    private val type: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        type.value = value
    }
}
