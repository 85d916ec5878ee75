package com.zenlara.app.ui.home

/**
 * Shared callback that does nothing, for actions needing no response.
 */
private object PaydayDialogNoOp : () -> Unit {
    override fun invoke() = Unit
}
