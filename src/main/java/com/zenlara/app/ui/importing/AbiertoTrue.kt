/*
 * Callback that writes true into the shared Boolean state it was given.
 */
package com.zenlara.app.ui.importing

import androidx.compose.runtime.MutableState

private class AbiertoTrue(
    private val abiertoDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { abiertoDelegate.value = true }
}
