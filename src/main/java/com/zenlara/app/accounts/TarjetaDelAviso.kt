package com.zenlara.app.accounts

import com.zenlara.app.data.model.Account

/**
 * Resuelve la TARJETA de la que avisó el banco, por los últimos 4 dígitos que
 * trae el texto del aviso. Pura: datos planos, no Context.
 */
object TarjetaDelAviso {

    // "••••1234", "**** 1234", "terminada en 1234", "termina en 1234".
    private val patron = Regex(
        "(?:[•·*]{2,}\\s?|termina(?:da)? en\\s)(\\d{4})\\b",
        RegexOption.IGNORE_CASE,
    )

    /** La tarjeta que mencione el aviso, o null si no trae o no hay ancla. */
    fun digitos(texto: String?): String? = texto?.let { patron.find(it)?.groupValues?.get(1) }

    /**
     * El id de la cuenta cuyos [com.zenlara.app.data.model.Account.cardDigits] traen esos
     * dígitos, o null. Si dos cuentas tienen los mismos cuatro dígitos la seña es
     * ambigua: ahí no casa ninguna.
     */
    fun cuenta(digitos: String?, cuentas: List<com.zenlara.app.data.model.Account>): String? {
        // Without digits from the notice there is nothing to match.
        if (digitos == null) return null
        // No match, or more than one, gives null.
        return cuentas.filter { digitos in it.cardDigits }.singleOrNull()?.id
    }
}
