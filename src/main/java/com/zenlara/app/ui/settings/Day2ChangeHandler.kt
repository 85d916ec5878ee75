/*
 * Stores the chosen second day as text; a null value clears the field to an empty string.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

internal class Day2ChangeHandler(
    private val day2: MutableState<String>,
) : (Int?) -> Unit {
    override fun invoke(value: Int?) {
        day2.value = value?.toString().orEmpty()
    }
}
