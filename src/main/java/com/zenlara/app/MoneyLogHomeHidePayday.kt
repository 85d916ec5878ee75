/*
 * Callback that hides the payday entry by setting its visibility flag to false.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

private class MoneyLogHomeHidePayday(private val showPaydayEntry: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setMoneyLogHomeShowPaydayEntry(showPaydayEntry, false)
}
