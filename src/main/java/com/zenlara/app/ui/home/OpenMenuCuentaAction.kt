/*
 * Shows the account menu by setting menuCuentaState to true. CloseMenuCuentaAction resets it.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

private class OpenMenuCuentaAction(private val menuCuentaState: MutableState<Boolean>) :
  () -> Unit {
  override fun invoke() {
    menuCuentaState.value = true
  }
}
