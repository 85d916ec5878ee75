/*
 * Closes the row's account menu and sets creandoCuenta to true in one call, with no coroutine or
 * repository work.
 */
package com.zenlara.app.ui.recurring

import androidx.compose.runtime.MutableState

internal class CloseAccountMenuAction(private val rowAccountMenuExpanded: MutableState<Boolean>,private val creandoCuenta: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        
                            rowAccountMenuExpanded.value = false
                            creandoCuenta.value = true

    }
}
