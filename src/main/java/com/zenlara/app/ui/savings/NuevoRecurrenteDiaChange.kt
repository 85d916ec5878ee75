/*
 * Writes each chosen day, including null, into the day state.
 */
package com.zenlara.app.ui.savings

import androidx.compose.runtime.MutableState

private class NuevoRecurrenteDiaChange(private val dia: MutableState<Int?>) : (Int?) -> Unit { override fun invoke(value: Int?) = dia.write(value) }
