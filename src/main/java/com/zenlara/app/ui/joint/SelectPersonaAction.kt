package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

/**
 * Action callback for a persona-chip selector.
 */
internal class SelectPersonaAction(
    private val id: String,
    private val persona: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Overwrites any previous persona, so only one persona filter is active.
        persona.value = id
    }
}
