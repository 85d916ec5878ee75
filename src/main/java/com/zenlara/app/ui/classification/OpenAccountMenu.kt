/*
 * Function object that opens the account menu by setting its expanded state true.
 */
package com.zenlara.app.ui.classification

import androidx.compose.runtime.MutableState

internal class OpenAccountMenu(
    private val accountMenuExpandedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        accountMenuExpandedState.value = true
    }
}
