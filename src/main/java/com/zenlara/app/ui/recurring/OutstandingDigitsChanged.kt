/*
 * Text-change callback that stores each new string in outstandingDigits as given, without parsing
 * or filtering.
 */
package com.zenlara.app.ui.recurring

import androidx.compose.runtime.MutableState

private class OutstandingDigitsChanged(private val outstandingDigits: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        outstandingDigits.value = it
    }
}
