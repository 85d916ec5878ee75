package com.zenlara.app.ui.components

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Clears the day selection.
internal class MoneyLogDayPickerNullSelect(
    private val onSelect: Function1<Int?, Unit>
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        // Passing null rather than a day number is what marks the selection as empty.
        onSelect.invoke(null)
    }
}
