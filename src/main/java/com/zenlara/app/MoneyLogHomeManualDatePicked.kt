/*
 * When a day is chosen, hides the payday entry, stores the day as the pending manual date and
 * switches the register sub-tab to MANUAL, in that order.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState
import java.time.LocalDate

private class MoneyLogHomeManualDatePicked(private val showPaydayEntry: MutableState<Boolean>, private val pendingManualDate: MutableState<LocalDate>, private val activeRegisterSubTab: MutableState<RegisterSubTab>) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        setMoneyLogHomeShowPaydayEntry(showPaydayEntry, false)
        setMoneyLogHomePendingManualDate(pendingManualDate, date)
        setMoneyLogHomeActiveRegisterSubTab(activeRegisterSubTab, RegisterSubTab.MANUAL)
    }
}
