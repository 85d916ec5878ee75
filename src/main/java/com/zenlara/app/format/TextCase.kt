/*
 * Trims hand-typed phrases and capitalizes a leading lowercase letter, e.g. "  ahorro " becomes
 * "Ahorro", while "3 cafés" stays as it is.
 */
package com.zenlara.app.format

/**
 * Mayúscula inicial para frases escritas a mano.
 */
object TextCase {
    /**
     * Recorta los espacios y sube la primera letra solo si es letra: una
     * frase que ya empieza en otro signo (un número, una comilla) se deja
     * intacta.
     */
    fun sentence(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return trimmed
        val primera = trimmed[0]
        if (!primera.isLetter() || primera.isUpperCase()) return trimmed
        // uppercaseChar maps one character to one character, so the first letter always stays a
        // single character.
        return primera.uppercaseChar() + trimmed.substring(1)
    }
}
