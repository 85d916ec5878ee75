package com.zenlara.app.profile

/**
 * El username sale de la parte local del email.
 */
object UsernameGenerator {
    fun fromEmail(email: String): String {
        // With no "@" the whole string is the local part.
        val local = email.substringBefore("@")
        // A blank local part, such as "@x.com" or "   ", falls back to "usuario".
        return local.ifBlank { "usuario" }
    }

    /**
     * Only the first character changes; the rest keeps its original casing.
     */
    fun forDisplay(username: String): String =
        username.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
}
