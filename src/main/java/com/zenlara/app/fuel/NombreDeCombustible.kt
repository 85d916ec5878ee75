package com.zenlara.app.fuel

import java.text.Normalizer

/** ¿Esta categoría es combustible? Se reconoce por el nombre, sin distinguir
 *  mayúsculas ni tildes. */
object NombreDeCombustible {
    private val palabras = listOf("gasolina", "combustible", "diesel")

    fun es(nombre: String): Boolean {
        // NFD splits accented letters into a base letter plus marks; removing \p{M} turns "Diésel"
        // into "diesel".
        val limpio = Normalizer.normalize(nombre.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
        // Substring match, so any name containing one of the words counts, such as "gasolina
        // carro".
        return palabras.any { it in limpio }
    }
}
