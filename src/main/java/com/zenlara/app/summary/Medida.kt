package com.zenlara.app.summary

/**
 * Cómo contar lo que se agrupa en el análisis del historial.
 */
enum class Medida {
    ENTRO, // lo que entró
    SALIO, // lo que salió
    /**
     * For example, 100 in and 30 out gives 70.
     */
    NETO, // lo que entró menos lo que salió
}
