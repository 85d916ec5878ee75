/*
 * Defines the ordered steps of the guided tour and draws the current one over the app. For each
 * new step index, TourOverlay switches the shared tab to the step's tab and stores the step's
 * anchor id in TourState. It then reads that anchor's bounds from state.anchors, dims everything
 * outside them and places a card with the step text on the half of the screen away from the
 * anchor. Saltar or the last step's button calls onFinish, while Siguiente advances through
 * state.next.
 */
package com.zenlara.app.tour

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.zenlara.app.MoneyLogTab
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton

/** Los pasos del tour, en el orden de las pestañas, sobre los anclajes que registran las pantallas. */
val TOUR_STEPS = listOf(
    TourStep("calendar_grid", MoneyLogTab.HOME, "Toca un día del calendario para ver sus movimientos o anotar un gasto."),
    TourStep("history_actions", MoneyLogTab.HOME, "Aquí están los movimientos del mes; mantén presionado uno para categorizarlo o eliminarlo."),
    TourStep("finances_accounts_chip", MoneyLogTab.FINANCES, "En Cuentas registras tus cuentas y tarjetas con su saldo."),
    TourStep("finances_recurring_chip", MoneyLogTab.FINANCES, "En Recurrentes anotas los pagos fijos que se repiten cada mes."),
    TourStep("summary_mes", MoneyLogTab.SUMMARY, "El resumen muestra en qué se fue tu dinero este mes."),
    TourStep("group_subtabs", MoneyLogTab.GROUP, "En Grupo compartes gastos y mensajes con tu familia."),
    TourStep("faq_section", MoneyLogTab.SETTINGS, "Si tienes dudas, aquí están las preguntas frecuentes."),
)

/**
 * Mientras [state] tiene un paso activo: cambia a la pestaña del paso, oscurece la pantalla menos
 * el anclaje y muestra el texto con Siguiente/Saltar. Saltar o el último paso llaman a [onFinish].
 */
@Composable
fun TourOverlay(
    state: TourState,
    steps: List<TourStep>,
    tab: MutableState<MoneyLogTab>,
    onFinish: () -> Unit,
) {
    // Read on every recomposition, so each change of stepIndex brings a new step and restarts the
    // effect below.
    val index = state.stepIndex
    // An index outside steps, such as -1 or one past the end, draws nothing at all.
    val step = steps.getOrNull(index) ?: return
    // Keyed on index, so the tab switch and the anchor assignment run once per step and not on
    // every recomposition.
    LaunchedEffect(index) {
        tab.value = step.tab
        state.activeAnchorId = step.anchorId
    }
    // Stays null until bounds for this anchor id are in the map.
    val hole = state.anchors[step.anchorId]
    // The full-screen Canvas carries an empty tap detector, which catches taps on the dimmed area
    // so they do nothing.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Un anclaje que aún no se midió (o que esta cuenta no muestra) deja toda la pantalla oscura.
        Canvas(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { } }) {
            if (hole == null) {
                drawRect(Color.Black.copy(alpha = 0.6f))
            } else {
                // ClipOp.Difference paints only outside the rectangle. For example, with a hole
                // from (0,100) to (200,300), that area stays clear and the rest is dimmed at 60%.
                clipRect(hole.left, hole.top, hole.right, hole.bottom, ClipOp.Difference) {
                    drawRect(Color.Black.copy(alpha = 0.6f))
                }
            }
        }
        // Compared in pixels with integer half height: with maxHeight 2000 and a hole centered at
        // y 1400, 1400 > 1000 moves the card to the top so it doesn't cover the hole. With no
        // hole, the card goes to the bottom.
        val arriba = hole != null && hole.center.y > constraints.maxHeight / 2
        MoneyLogFormCard(
            Modifier
                .align(if (arriba) Alignment.TopCenter else Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(24.dp),
        ) {
            Text(step.text)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Ends the tour at any step, without advancing.
                TextButton(onClick = onFinish) { Text("Saltar") }
                // On the last index the primary button reads Listo and calls onFinish instead of
                // state.next.
                val ultimo = index == steps.lastIndex
                MoneyLogPrimaryButton(
                    text = if (ultimo) "Listo" else "Siguiente",
                    onClick = { if (ultimo) onFinish() else state.next(steps.size) },
                )
            }
        }
    }
}
