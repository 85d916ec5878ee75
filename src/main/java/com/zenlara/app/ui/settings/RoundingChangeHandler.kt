/*
 * Returns a callback that writes each received string straight into the rounding state.
 */
package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState

internal fun roundingChangeHandler(rounding: MutableState<String>): (String) -> Unit =
    {
        rounding.value = it
    }
