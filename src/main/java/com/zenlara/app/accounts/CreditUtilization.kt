package com.zenlara.app.accounts

/**
 * Uso del cupo de crédito: disponible, usado y porcentaje de uso.
 */
data class CreditUtilization(
    val available: Double,
    val used: Double,
    val utilizationPercent: Double,
)
