/*
 * Writes each new averaging window value straight into the shared averageWindow state, with no
 * range check.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

internal class AverageWindowChangeHandler(
    private val averageWindow: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        averageWindow.value = value
    }
}
