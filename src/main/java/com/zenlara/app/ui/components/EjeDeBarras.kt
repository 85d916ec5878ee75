package com.zenlara.app.ui.components

/**
 * Geometría de las gráficas de barras hacia arriba y abajo del eje cero:
 * alto sobre el eje, alto bajo el eje y rango de valores.
 */
data class EjeDeBarras(val altoArriba: Int, val altoAbajo: Int, val rango: Double) {
    /**
     * Any height below the axis means the chart has negative bars and must draw space under zero.
     */
    val hayNegativos: Boolean get() = altoAbajo > 0
}
