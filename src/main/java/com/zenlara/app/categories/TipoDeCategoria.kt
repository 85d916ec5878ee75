package com.zenlara.app.categories

/**
 * Inferencia del tipo de gasto ("ocio" / "esencial" / "variable" /
 * "importante") desde el nombre de la categoría.
 *
 * Clasificación conservadora: lo que no coincide cae en "importante".
 * El orden importa: ocio primero, después esencial, variable y por
 * último el neutro.
 */
object TipoDeCategoria {

    /**
     * Ocio is checked before esencial, so "comida rápida" is ocio even though "comida" is
     * esencial.
     */
    private val ocio = listOf(
        "restaurant", "fast-food", "fast food", "comida rápida", "comida rapida",
        "bar", "cine", "cinema", "entreten", "entertainment", "leisure", "ocio",
        "viaje", "travel", "vacacion", "holiday",
        "netflix", "spotify", "youtube", "streaming", "juego", "game", "hobby",
        "salida", "outing", "birra", "fiesta", "party", "deporte", "sport",
        "voleibol", "gym", "gimnasio",
    )

    private val esencial = listOf(
        "super", "groceries", "grocery", "mercado", "comida", "food",
        "alquiler", "renta", "rent", "hipoteca", "mortgage",
        "luz", "electric", "agua", "idaan", "water", "gas", "panagas",
        "salud", "health", "farmacia", "pharmacy", "medic", "doctor",
        "seguro", "insurance", "colegio", "escuela", "school", "educaci", "education",
        "transporte", "transport", "gasolina", "combustible", "fuel",
        "internet", "celular", "phone", "utilities", "servicios", "basura", "garbage",
        "préstamo", "prestamo", "loan",
    )

    private val variable = listOf(
        "compra", "shopping", "ropa", "cloth", "regalo", "gift", "delivery",
        "belleza", "beauty", "personal care", "cuidado personal",
        "corte", "barber", "peluquer", "mascota", "pet",
    )

    fun porNombre(nombre: String): String {
        // Keywords are all lowercase, so lowering the name makes the match ignore case.
        val n = nombre.lowercase()
        return when {
            ocio.any { n.contiene(it) && !(it == "sport" && n.contains("transport")) } -> "ocio"
            esencial.any { n.contiene(it) } -> "esencial"
            variable.any { n.contiene(it) } -> "variable"
            else -> "importante"
        }
    }

    /**
     * Los nombres cortos (hasta 4 letras) piden palabra completa, para no
     * coincidir dentro de otra palabra (p. ej. “bar” dentro de “barbería”).
     */
    private fun String.contiene(palabra: String): Boolean =
        if (palabra.length <= 4) {
            // \b uses regex word characters, so with accented letters "bar" still matches inside
            // "barbería"; "luz" in "Luzmar" does not.
            Regex("\\b${Regex.escape(palabra)}\\b").containsMatchIn(this)
        } else {
            // Longer keywords match anywhere, for example "super" inside "supermercado" or
            // "entreten" inside "entretenimiento".
            contains(palabra)
        }
}
