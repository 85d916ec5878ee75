/*
 * A callback object taking no arguments whose invoke does nothing.
 */
package com.zenlara.app.ui.home

internal object PaydayDialogLambda1 : () -> Unit {
    override fun invoke() {
    }
}
