package com.zenlara.app.ui.components

import kotlin.collections.maxOrNull
import kotlin.collections.minOrNull
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

// Alto de una barra proporcional a maxValue sobre maxDp. Un valor cero no
// tiene barra; cualquier otro queda con un piso de 2dp.
fun alturaDeBarra(valor: Double, maxValue: Double, maxDp: Int): Float {
    // Exactly zero gets no bar, while tiny values still show the 2dp floor below.
    if (valor == 0.0) return 0f
    // For example, valor 5 of maxValue 20 on 80dp gives 20dp, and 0.1 of 20 gives 0.4dp, raised to
    // 2dp.
    return (maxDp.toFloat() * (valor / maxValue).toFloat()).coerceAtLeast(2f)
}

// Reparte maxDp entre la parte positiva y la negativa del eje según el mayor
// valor positivo y el mayor valor negativo (en módulo) de la lista.
fun ejeDeBarras(valores: List<Double>, maxDp: Int): EjeDeBarras {
    val posMax = (valores.maxOrNull() ?: 0.0).coerceAtLeast(0.0)
    // Stored as a positive magnitude; for example, a minimum of -30 gives 30, and an all-positive
    // list gives 0.
    val negMax = -((valores.minOrNull() ?: 0.0).coerceAtMost(0.0))
    val total = posMax + negMax
    // Sin rango: todo el alto va a la parte positiva y el total evita dividir por cero.
    if (total <= 0.0) return EjeDeBarras(maxDp, 0, 0.01)

    // For example, posMax 60, negMax 20 and maxDp 100 give 75dp up and 25dp down; rounding the
    // positive side and subtracting keeps the two sides summing to maxDp.
    val dpPositivos = Math.round(maxDp * (posMax / total)).toInt()
    return EjeDeBarras(dpPositivos, maxDp - dpPositivos, total)
}
