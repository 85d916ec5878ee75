package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

import java.time.YearMonth

/**
 * Action callback for the month filter toggle. When no month filter is
 * active, tapping the toggle selects the current month; otherwise it
 * clears the filter.
 */
internal class MonthToggleAction(private val mes: MutableState<YearMonth?>) : () -> Unit {
    override fun invoke() {
        // Picks the month from the device clock at tap time, not a fixed month.
        mes.value = if (mes.value == null) YearMonth.now() else null
    }
}
