/*
 * Shared do-nothing handler for (name, balance) changes; every call is ignored.
 */
package com.zenlara.app.ui.settings

internal object NoOpTransferChange : (String, Double) -> Unit {
    override fun invoke(name: String, balance: Double) {
    }
}
