/*
 * Increments the data-changed counter by one per call; at Int.MAX_VALUE the value passed wraps to
 * Int.MIN_VALUE.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

private class MoneyLogHomeBumpDatosCambiaron(private val datosCambiaron: MutableState<Int>) : () -> Unit {
    override fun invoke() = setMoneyLogHomeDatosCambiaron(datosCambiaron, getMoneyLogHomeDatosCambiaron(datosCambiaron) + 1)
}
