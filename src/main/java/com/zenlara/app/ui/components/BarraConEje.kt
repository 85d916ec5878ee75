/*
 * Draws one column of a bar chart against a shared axis, EjeDeBarras. The upper zone always has
 * height eje.altoArriba; a positive value grows up from its bottom edge. When eje.hayNegativos is
 * set, a zero line and a lower zone of height eje.altoAbajo follow, where a negative value hangs
 * down from the top edge.
 */
package com.zenlara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import kotlin.math.abs

/**
 * The bar is ancho dp wide, 24 by default, and maxDp is passed only to alturaDeBarra.
 */
@Composable
fun BarraConEje(
    valor: Double,
    eje: EjeDeBarras,
    color: Color,
    maxDp: Int,
    ancho: Int = 24
) {
    // Only the size of the value sets the height, so -50 and 50 give equal bars; the sign picks
    // the zone.
    val magnitud = abs(valor)
    val altoDp = alturaDeBarra(magnitud, eje.rango, maxDp)

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // ZONA POSITIVA
        Box(
            modifier = Modifier
                .height(eje.altoArriba.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // A zero value draws nothing, but the empty zone still keeps its height, so every
            // column shares one baseline.
            if (valor > 0 && altoDp > 0f) {
                Box(
                    modifier = Modifier
                        .width(ancho.dp)
                        .height(altoDp.dp)
                        .background(
                            color = color,
                            shape = RoundedCornerShape(
                                topStart = 3.dp,
                                topEnd = 3.dp
                            )
                        )
                )
            }
        }

        // LINEA CERO solo si hay barras negativas
        if (eje.hayNegativos) {
            // A 1.5 dp line marks zero between the two zones.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.5.dp)
                    .background(MoneyLogPrimaryDeep.copy(alpha = 0.55f))
            )
        }

        // ZONA NEGATIVA solo si hay barras negativas
        if (eje.hayNegativos) {
            // If eje.hayNegativos is false, this zone is absent, so a negative valor draws no bar
            // at all.
            Box(
                modifier = Modifier
                    .height(eje.altoAbajo.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopCenter
            ) {
                // TopCenter places the bar against the zero line, and only its bottom corners are
                // rounded.
                if (valor < 0f && altoDp > 0f) {
                    Box(
                        modifier = Modifier
                            .width(ancho.dp)
                            .height(altoDp.dp)
                            .background(
                                color = color,
                                shape = RoundedCornerShape(
                                    bottomStart = 3.dp,
                                    bottomEnd = 3.dp
                                )
                            )
                    )
                }
            }
        }
    }
}
