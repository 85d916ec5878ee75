/*
 * A no-argument callback that raises the visible row count in filasVisibles by 20 on each call.
 */
package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

internal class ShowMoreRowsAction(
    private val filasVisibles: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        setFilasVisibles(filasVisibles, getFilasVisibles(filasVisibles) + 20)
    }
}
