package com.zenlara.app.ui.components

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Selects the day fixed at construction, so each day button needs its own instance.
 */
internal class MoneyLogDayPickerDaySelect(
    private val onSelect: Function1<Int?, Unit>,
    private val day: Int
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        onSelect.invoke(day)
    }
}
