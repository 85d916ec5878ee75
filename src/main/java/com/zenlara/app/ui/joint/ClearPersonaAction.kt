package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

/**
 * Action callback for the persona-chip "todas" selector.
 */
internal class ClearPersonaAction(private val persona: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Null means no persona filter, so movements from all members show.
        persona.value = null
    }
}
