package com.zenlara.app.ui.components

import androidx.compose.foundation.shape.GenericShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import kotlin.math.hypot
import kotlin.math.min

/**
 * Lengüeta con forma de pestaña: dos pies curvos que apoyan sobre la línea base, una rampa
 * hacia el lado angosto y esquinas redondeadas en la punta. Ambos lados son espejados.
 *
 * Geometría (fracciones del tamaño de la forma):
 *  - [CORRIDA]      corrida horizontal de la rampa respecto al alto; limitada a [CORRIDA_MAXIMA] * ancho.
 *  - [RADIO]        radio de la esquina de la punta respecto al alto; acotado a la mitad de la rampa
 *                    y al 45 % del espacio restante para que izquierda y derecha nunca se crucen.
 *  - [ARRANQUE]     punto de la rampa, entre hombro y punta, donde termina la curva del pie.
 *  - [APERTURA]     fracción de la corrida que ocupa el hombro sobre la línea base.
 */
private const val CORRIDA = 0.42f
private const val CORRIDA_MAXIMA = 0.15f
private const val RADIO = 0.3f
private const val ARRANQUE = 0.48f
private const val APERTURA = 0.58f

val PestanaArriba: GenericShape = GenericShape { size, _ ->
    lengueta(size, yBase = size.height, yAngosto = 0f)
}

val PestanaAbajo: GenericShape = GenericShape { size, _ ->
    lengueta(size, yBase = 0f, yAngosto = size.height)
}

// Las mismas formas con el nombre en minúscula que usan las barras de pestañas.
@get:JvmName("getPestanaArribaForma")
val pestanaArriba: GenericShape = PestanaArriba

@get:JvmName("getPestanaAbajoForma")
val pestanaAbajo: GenericShape = PestanaAbajo

/** Punto a distancia [largo] de [desde] en dirección a [hacia]; [desde] si ambos coinciden. */
private fun norm(desde: Offset, hacia: Offset, largo: Float): Offset {
    val dx = hacia.x - desde.x
    val dy = hacia.y - desde.y
    val n = hypot(dx.toDouble(), dy.toDouble()).toFloat()
    // A zero-length direction returns the start point, so a degenerate size never divides by zero.
    return if (n == 0f) desde else Offset(desde.x + dx / n * largo, desde.y + dy / n * largo)
}

private fun entre(a: Offset, b: Offset, t: Float): Offset =
    Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

private fun Path.lengueta(size: Size, yBase: Float, yAngosto: Float) {
    val h = size.height
    val w = size.width
    // The ramp run follows the height but never exceeds 15 % of the width; with h = 100 and w =
    // 200 it is min(42, 30) = 30, giving an opening of 17.4.
    val corrida = min(CORRIDA * h, CORRIDA_MAXIMA * w)
    val apertura = corrida * APERTURA

    val izqBase = Offset(0f, yBase)
    val derBase = Offset(w, yBase)
    val izqHombro = Offset(apertura, yBase)
    val derHombro = Offset(w - apertura, yBase)
    val izqPunta = Offset(corrida, yAngosto)
    val derPunta = Offset(w - corrida, yAngosto)

    // Capped at half the ramp length so the rounded corner ends before the foot curve starts, and
    // at 45 % of the top width so the two corners leave a straight gap between them.
    val radio = min(h * RADIO, hypot(corrida - apertura, h) * 0.5f)
        .coerceAtMost((w - 2 * corrida) * 0.45f)
        .coerceAtLeast(0f)
    val normIzq = norm(izqPunta, izqHombro, radio)
    val normDer = norm(derPunta, derHombro, radio)
    val izqPuntaFin = Offset(corrida + radio, yAngosto)
    val derPuntaFin = Offset(w - corrida - radio, yAngosto)
    val cuelloInicio = entre(izqHombro, izqPunta, ARRANQUE)
    val cuelloFin = entre(derHombro, derPunta, ARRANQUE)

    moveTo(izqBase.x, izqBase.y)
    // The foot leaves the baseline horizontally and bends into the ramp at the point given by
    // ARRANQUE.
    cubicTo(
        izqBase.x + apertura * 0.5f, izqBase.y,
        izqHombro.x, izqHombro.y,
        cuelloInicio.x, cuelloInicio.y,
    )
    lineTo(normIzq.x, normIzq.y)
    // The tip vertex is the control point, so the corner is rounded and the outline never reaches
    // the sharp tip.
    quadraticBezierTo(izqPunta.x, izqPunta.y, izqPuntaFin.x, izqPuntaFin.y)
    lineTo(derPuntaFin.x, derPuntaFin.y)
    quadraticBezierTo(derPunta.x, derPunta.y, normDer.x, normDer.y)
    lineTo(cuelloFin.x, cuelloFin.y)
    cubicTo(
        derHombro.x, derHombro.y,
        w - apertura * 0.5f, derBase.y,
        derBase.x, derBase.y,
    )
    close()
}
