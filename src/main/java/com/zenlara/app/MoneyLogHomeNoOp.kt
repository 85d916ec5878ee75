/*
 * Do-nothing callbacks, as an object and a function, for handlers that need no action.
 */
package com.zenlara.app

private object MoneyLogHomeNoOp : () -> Unit {
    override fun invoke() = Unit
}

/** Callback vacío. */
internal fun moneyLogHomeNoOp() {
}
