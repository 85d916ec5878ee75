package com.zenlara.app.summary

/**
 * Cómo se parte lo que se agrupa en el análisis del historial.
 */
enum class Corte {
    CATEGORIA_MADRE, // la categoría principal, con sus subcategorías sumadas
    CATEGORIA, // cada categoría tal cual
    CUENTA, // la cuenta del movimiento
    COSTO_O_GASTO, // el rol de negocio de la categoría
}
