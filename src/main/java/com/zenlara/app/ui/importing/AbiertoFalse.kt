/*
 * Callback that writes false into the shared Boolean state it was given.
 */
package com.zenlara.app.ui.importing

import androidx.compose.runtime.MutableState

private class AbiertoFalse(
    private val abiertoDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { abiertoDelegate.value = false }
}
