package com.zenlara.app.logging

import kotlin.text.Regex

/**
 * Redacta JWT y los valores de los headers Authorization/apikey en mensajes
 * y excepciones.
 */
object LogSafe {

    // JWT: tres segmentos base64url separados por puntos, empezando por "eyJ".
    private val JWT = Regex("eyJ[A-Za-z0-9_-]{6,}\\.[A-Za-z0-9_-]{6,}\\.[A-Za-z0-9_-]+")
    /**
     * Keeps the "Authorization = [" prefix and the closing bracket (groups 1 and 2) so only the
     * header value is masked; everything up to the first "]" counts as the value.
     */
    private val AUTH_HEADER = Regex("(?i)(Authorization\\s*=\\s*\\[)[^\\]]*(])")
    private val API_KEY_HEADER = Regex("(?i)(apikey\\s*=\\s*\\[)[^\\]]*(])")

    private const val MASK = "[REDACTADO]"
    private const val MAX_DEPTH = 10

    /**
     * Header values are masked before the JWT pass; null or empty input returns "".
     */
    fun redact(message: String?): String {
        if (message.isNullOrEmpty()) return ""
        return message
            .replace(AUTH_HEADER) { "${it.groupValues[1]}$MASK${it.groupValues[2]}" }
            .replace(API_KEY_HEADER) { "${it.groupValues[1]}$MASK${it.groupValues[2]}" }
            .replace(JWT, MASK)
    }

    /**
     * Devuelve el throwable tal cual si no contiene secretos; si no, una copia
     * con los mensajes redactados y la misma traza.
     */
    fun of(throwable: Throwable): Throwable {
        // Returns the same instance when no message in the chain changes on redaction, so normal
        // exceptions keep their real type.
        if (!hasSecrets(throwable)) return throwable
        return copyRedacted(throwable, depth = 0)
    }

    /** Recorre la cadena de causas buscando mensajes que cambien al redactarlos. */
    private fun hasSecrets(throwable: Throwable?): Boolean {
        var depth = 0
        var cur: Throwable? = throwable
        while (cur != null) {
            // Stops after MAX_DEPTH links so a cause cycle longer than one step cannot loop
            // forever.
            if (depth++ >= MAX_DEPTH) break
            val msg = cur.message
            if (msg != null && redact(msg) != msg) return true
            val cause = cur.cause
            // A throwable that is its own cause would otherwise loop here.
            if (cause === cur) break
            cur = cause
        }
        return false
    }

    private fun copyRedacted(throwable: Throwable, depth: Int): Throwable {
        // Causes past MAX_DEPTH or self-referencing are dropped, so the copy's chain is at most 11
        // deep.
        val cause = throwable.cause
            ?.takeIf { it !== throwable && depth < MAX_DEPTH }
            ?.let { copyRedacted(it, depth + 1) }
        // The copy is always a RuntimeException; the original class name survives only as a
        // message prefix, e.g. "IOException: [REDACTADO]".
        return RuntimeException(
            "${throwable::class.java.simpleName}: ${redact(throwable.message)}",
            cause,
        ).apply { stackTrace = throwable.stackTrace }
    }
}
