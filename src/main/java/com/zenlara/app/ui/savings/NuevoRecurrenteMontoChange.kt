/*
 * Writes the typed amount text, unparsed, into the shared amount state.
 */
package com.zenlara.app.ui.savings

import androidx.compose.runtime.MutableState

private class NuevoRecurrenteMontoChange(private val montoR: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) = montoR.write(it) }
