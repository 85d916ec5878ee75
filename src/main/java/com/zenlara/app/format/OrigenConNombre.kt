package com.zenlara.app.format

/**
 * Nombre legible para los orígenes internos conocidos ("transfer", "debt",
 * "payday", ...).
 */
object OrigenConNombre {

    /** valor interno -> texto sin traducir. Añadir fuentes nuevas = una fila. */
    private val nombres = mapOf(
        "transfer" to "Transferencia",
        "debt" to "Pago",
        "payday" to "Salario",
        "decimo" to "Décimo",
        "vacaciones" to "Vacaciones",
        "bono" to "Bono",
    )

    /** Valores internos que tienen nombre. */
    val fuentes: Set<String> = nombres.keys

    /** Texto sin traducir para [source], o null si no tiene nombre. */
    fun de(source: String): String? = nombres[source]
}
