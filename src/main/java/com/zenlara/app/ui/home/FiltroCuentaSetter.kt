/*
 * Gives a remembered callback that stores the chosen account id filter. Passing null clears it.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun filtroCuentaSetter(filtroCuenta: MutableState<String?>): (String?) -> Unit {
    return remember { { accountId: String? -> filtroCuenta.value = accountId } }
}
