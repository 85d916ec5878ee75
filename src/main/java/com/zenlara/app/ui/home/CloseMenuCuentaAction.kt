/*
 * Hides the account menu by setting the shared menuCuentaState flag to false. OpenMenuCuentaAction
 * sets it back.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

private class CloseMenuCuentaAction(private val menuCuentaState: MutableState<Boolean>) :
  () -> Unit {
  override fun invoke() {
    menuCuentaState.value = false
  }
}
