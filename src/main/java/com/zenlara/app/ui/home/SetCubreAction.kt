/*
 * Stores the chosen integer in cubreState. GuardarVacacionesAction later passes this value to
 * saveVacaciones.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

private class SetCubreAction(private val cubreState: MutableState<Int>) :
  (Int) -> Unit {
  override fun invoke(i: Int) {
    cubreState.value = i
  }
}
