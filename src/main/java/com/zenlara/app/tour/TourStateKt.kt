@file:JvmName("TourStateKt")

package com.zenlara.app.tour

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.delay

/**
 * Registers [id]'s onscreen bounds into [state]. While [id] is the active anchor,
 * it also asks a few times, 200 ms apart, for the element to be scrolled into view.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.tourAnchor(id: String, state: TourState): Modifier = composed {
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    LaunchedEffect(state.activeAnchorId) {
        // Every anchor runs this effect on each change, but only the one matching the active id
        // scrolls.
        if (state.activeAnchorId != id) return@LaunchedEffect
        // Six tries 200 ms apart cover about 1.2 seconds, giving layout or a tab switch time to
        // place the element.
        repeat(6) {
            delay(200)
            bringIntoViewRequester.bringIntoView()
        }
    }

    this
        .bringIntoViewRequester(bringIntoViewRequester)
        .onGloballyPositioned { coordinates ->
            if (coordinates.isAttached) {
                // Bounds are only written while attached, so a detached node never overwrites the
                // last measured rectangle.
                state.anchors[id] = coordinates.boundsInRoot()
            }
        }
}
