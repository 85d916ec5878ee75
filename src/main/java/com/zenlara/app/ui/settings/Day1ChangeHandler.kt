/*
 * Stores the chosen first day as text; a null value clears the field to an empty string.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

internal class Day1ChangeHandler(
    private val day1: MutableState<String>,
) : (Int?) -> Unit {
    override fun invoke(value: Int?) {
        day1.value = value?.toString().orEmpty()
    }
}
