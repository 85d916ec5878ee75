package com.zenlara.app.ui.home

import java.time.LocalDate

/** Lambda `() -> Unit` que llama a `onAddManual` con la fecha del día. */
internal class AddManualAction(
    private val onAddManual: (LocalDate) -> Unit,
    private val date: LocalDate,
) : () -> Unit {
    /**
     * The date is fixed at construction, so each instance always reports its own day.
     */
    override fun invoke() {
        onAddManual(date)
    }
}
