/*
 * A shared callback object that accepts a LocalDate and ignores it.
 */
package com.zenlara.app.ui.home

import java.time.LocalDate

internal object PaydayDialogLambda2 : (LocalDate) -> Unit {
    override fun invoke(it: LocalDate) {
    }
}
