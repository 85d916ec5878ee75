package com.zenlara.app.tour

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Owns the tour's sequencing state: the current step, the anchor to bring into view
 * and the measured bounds of every registered anchor.
 */
class TourState {
    /** -1 = inactive, otherwise the index of the current step. */
    var stepIndex by mutableStateOf(-1)

    /** Anchor that should be scrolled into view; null when none. */
    var activeAnchorId by mutableStateOf<String?>(null)

    /** anchorId -> onscreen bounds in root coordinates. */
    val anchors = mutableStateMapOf<String, Rect>()

    fun start() {
        // Bounds from an earlier run are dropped so a step never reads a stale rectangle before
        // its anchor re-measures.
        anchors.clear()
        stepIndex = 0
    }

    /** Advances one step; past the final step the tour becomes inactive. */
    fun next(totalSteps: Int) {
        // With totalSteps of 3, index 2 goes to -1; a totalSteps of zero or less ends the tour
        // from any step.
        stepIndex = if (stepIndex + 1 >= totalSteps) -1 else stepIndex + 1
    }

    fun stop() {
        // Only the index is reset; activeAnchorId and anchors keep their values.
        stepIndex = -1
    }
}
