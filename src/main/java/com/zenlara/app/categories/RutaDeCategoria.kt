package com.zenlara.app.categories

import com.zenlara.app.data.model.Category

/**
 * Rutas jerárquicas de categoría para escribir a mano
 * (`Comida > Restaurantes`) y leer la selección como ruta.
 *
 * El nombre solo puede no identificar una fila: puede haber nombres
 * repetidos entre padres con ids distintos.
 * Por eso aquí la ruta se empareja por identidad (padre + hija):
 *  - sin ">": nombre suelto; vale solo si es inequívoco (un único nombre
 *    coincidente);
 *  - con ">": padre exacto por nombre y, debajo, hija exacta por nombre.
 */
object RutaDeCategoria {

    /** Separador canónico de la ruta escrita a mano. */
    const val SEPARADOR = " > "

    /** Resultado de emparejar el texto escrito contra las categorías cargadas. */
    sealed interface Coincidencia {
        /** Identificación inequívoca. */
        data class Una(val categoria: Category) : Coincidencia

        /** Sin coincidencia. */
        object Ninguna : Coincidencia

        /** Varias posibles (nombre repetido sin padre): ofrecer las rutas. */
        data class Varias(val candidatas: List<Category>) : Coincidencia
    }

    /** Ruta de una categoría: "Padre > Hija" o el nombre solo si es raíz. */
    fun ruta(categoria: Category, todas: List<Category>): String {
        val padreId = categoria.parentCategoryId
            ?: return categoria.name
        // If the parent id points at no loaded category, the name alone is shown rather than a
        // broken path.
        val padre = todas.firstOrNull { it.id == padreId }
            ?: return categoria.name
        return "${padre.name}$SEPARADOR${categoria.name}"
    }

    /** Resuelve el texto escrito contra la lista vigente, sin tocar la base. */
    fun emparejar(texto: String, todas: List<Category>): Coincidencia {
        val limpio = texto.trim()
        if (limpio.isEmpty()) return Coincidencia.Ninguna

        val separador = SEPARADOR.trim()
        // The trimmed ">" is matched, so "Comida>Restaurantes" without spaces also counts as a
        // path.
        return if (limpio.contains(separador)) {
            val partes = limpio.split(separador).map { it.trim() }
            // With more than one ">", only the first and last pieces are used; middle pieces are
            // ignored.
            val nombrePadre = partes.first()
            val nombreHija = partes.last()
            val padre = todas.firstOrNull {
                // The parent must be a root; a child with the same name as a root never stands in
                // as the parent.
                it.parentCategoryId == null && it.name.equals(nombrePadre, true)
            }
            val hija = todas.firstOrNull {
                // The null check keeps a root child from matching when no parent was found and
                // padre?.id is null.
                it.parentCategoryId != null &&
                    it.parentCategoryId == padre?.id &&
                    it.name.equals(nombreHija, true)
            }
            // An ambiguous path never returns Varias: the first matching child wins, or there is
            // no match.
            if (hija != null) Coincidencia.Una(hija) else Coincidencia.Ninguna
        } else {
            porNombre(limpio, todas)
        }
    }

    /** Solo es inequívoco si el nombre coincide una única vez. */
    private fun porNombre(nombre: String, todas: List<Category>): Coincidencia {
        // Comparison ignores case, so "comida" and "Comida" count as the same name and can make
        // the result ambiguous.
        val coincidencias = todas.filter { it.name.equals(nombre, true) }
        return when (coincidencias.size) {
            0 -> Coincidencia.Ninguna
            1 -> Coincidencia.Una(coincidencias.first())
            else -> Coincidencia.Varias(coincidencias)
        }
    }

    /** Separa "Padre > Hija" en (padre, hija); sin ">" la ruta vale como hija. */
    fun partirRuta(texto: String): Pair<String?, String> {
        val limpio = texto.trim()
        val separador = SEPARADOR.trim()
        if (!limpio.contains(separador)) return null to limpio
        val partes = limpio.split(separador).map { it.trim() }
        // An empty parent piece, as in " > Hija", comes back as null, the same as having no
        // separator.
        val padre = partes.first().ifEmpty { null }
        return padre to partes.last()
    }
}
