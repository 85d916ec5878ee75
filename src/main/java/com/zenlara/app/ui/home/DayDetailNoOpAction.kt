package com.zenlara.app.ui.home

/** Lambda `() -> Unit` vacía: no hace nada al invocarse. */
internal object DayDetailNoOpAction : () -> Unit {
    /**
     * Shared singleton for callers that need a lambda but want no effect.
     */
    override fun invoke() {
        // Sin acción.
    }
}
