/*
 * Function object that closes the account menu by setting its expanded state false.
 */
package com.zenlara.app.ui.classification

import androidx.compose.runtime.MutableState

internal class CloseAccountMenu(
    private val accountMenuExpandedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        accountMenuExpandedState.value = false
    }
}
