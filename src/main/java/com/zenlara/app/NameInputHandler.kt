/*
 * Copies each new text-field value straight into the shared name state.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

class NameInputHandler(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { name.value = it }
}
