/*
 * Copies the raw typed text into digitosState. GuardarVacacionesAction later parses that text as
 * the amount.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

private class SetDigitosAction(private val digitosState: MutableState<String>) :
  (String) -> Unit {
  override fun invoke(it: String) {
    digitosState.value = it
  }
}
