/*
 * One callback bumps two Int counters by one each, so observers of either state see a change.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

class IncrementCounters(
    private val gruposCambiaron: MutableState<Int>,
    private val datosCambiaron: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        gruposCambiaron.value++
        datosCambiaron.value++
    }
}
