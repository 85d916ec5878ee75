/*
 * Click callback that sets expandedDelegate to false and creandoCategoriaDelegate to true, passing
 * control from one shared state to the other.
 */
package com.zenlara.app.ui.importing

import androidx.compose.runtime.MutableState

private class CreateCategoryClick(
    private val expandedDelegate: MutableState<Boolean>,
    private val creandoCategoriaDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expandedDelegate.value = false
        creandoCategoriaDelegate.value = true
    }
}
