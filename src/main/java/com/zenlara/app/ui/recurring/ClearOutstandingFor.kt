/*
 * Callback that sets outstandingFor to null, the same reset a successful save performs.
 */
package com.zenlara.app.ui.recurring

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.RecurringExpense

private class ClearOutstandingFor(
    private val outstandingFor: MutableState<RecurringExpense?>
) : () -> Unit {
    override fun invoke() {
        outstandingFor.value = null
    }
}
