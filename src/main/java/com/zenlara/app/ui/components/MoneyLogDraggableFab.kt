/*
 * Places the given content at a pixel offset inside a full-size box, and the user can move it with
 * a long-press drag. The position is kept in two nullable float states, which are read from and
 * written to shared preferences under keys built from clave. This lets the position survive
 * recomposition and app restarts. Null means no saved position, so a corner default is used.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

@Composable
fun MoneyLogDraggableFab(
    modifier: Modifier = Modifier,
    defaultToTop: Boolean = false,
    clave: String = "fab",
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val fabSizePx = with(density) { 56.dp.toPx() }
        val marginPx = with(density) { 16.dp.toPx() }
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val maxHeightPx = with(density) { maxHeight.toPx() }

        // remember keeps one preferences handle across recompositions instead of fetching it on
        // every pass.
        val prefs = remember { context.getSharedPreferences("moneylog_ui", android.content.Context.MODE_PRIVATE) }
        // Con clave "fab", si no hay posición guardada se usa la de "home_fab_x/y".
        val fabXState = remember {
            // Any negative stored value, including the -1 fallback, counts as "no position", so
            // the state starts as null.
            val savedX = prefs.getFloat("${clave}_x", if (clave == "fab") prefs.getFloat("home_fab_x", -1f) else -1f)
            mutableStateOf(if (savedX >= 0f) savedX else null)
        }
        val fabYState = remember {
            val savedY = prefs.getFloat("${clave}_y", if (clave == "fab") prefs.getFloat("home_fab_y", -1f) else -1f)
            mutableStateOf(if (savedY >= 0f) savedY else null)
        }

        // These are the largest offsets that keep the 56dp box inside the constraints: at density
        // 3 with a width of 1080px, the FAB is 168px, so maxX is 912 and defaultX is 864.
        val maxX = maxWidthPx - fabSizePx
        val maxY = maxHeightPx - fabSizePx
        val defaultX = maxX - marginPx
        val defaultY = if (defaultToTop) marginPx / 2f else maxY - marginPx
        // Clamping at read time keeps a position saved on a larger layout on screen, without
        // changing the stored value.
        val safeX = (fabXState.value ?: defaultX).coerceIn(0f, maxX)
        val safeY = (fabYState.value ?: defaultY).coerceIn(0f, maxY)
        Box(
            modifier = Modifier
                .offset { IntOffset(safeX.toInt(), safeY.toInt()) }
                .pointerInput(maxX, maxY, defaultX, defaultY) {
                    // Changing any of these keys restarts the detector, so the clamps always use
                    // the current bounds.
                    detectDragGesturesAfterLongPress { change, dragAmount ->
                        change.consume()
                        // The delta is added to the latest state value, not to safeX, and then
                        // clamped, so dragging past an edge stops at that edge.
                        val nextX = ((fabXState.value ?: defaultX) + dragAmount.x).coerceIn(0f, maxX)
                        val nextY = ((fabYState.value ?: defaultY) + dragAmount.y).coerceIn(0f, maxY)
                        fabXState.value = nextX
                        fabYState.value = nextY
                        // Each drag event saves both coordinates, and apply writes them
                        // asynchronously.
                        prefs.edit()
                            .putFloat("${clave}_x", nextX)
                            .putFloat("${clave}_y", nextY)
                            .apply()
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
