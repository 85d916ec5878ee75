package com.zenlara.app.notifications.parser

import kotlin.text.Regex

/**
 * Parses Banco General notifications. Handles point-of-sale purchases and Yappy
 * received payments. Internal whitespace in the purchase merchant is collapsed.
 */
object BancoGeneralParser : NotificationParser {

    override val packageName = "com.bgeneral"

    // "Se pagó $1.25 en <comercio> con la ..."
    private val PURCHASE_REGEX = Regex("""Se pagó \$(\d+\.\d{2}) en (.+?) con la""")

    // "¡<nombre> te envió $25.00 por Yappy" - payer name, amount with thousands
    // separators allowed.
    private val YAPPY_RECIBIDO_REGEX = Regex("""¡([^¡!]+?) te envió \$([\d,]+\.\d{2}) por Yappy""")

    /**
     * Yappy is tried first, so text with both shapes is recorded as income, not a purchase.
     */
    override fun parse(title: String?, text: String): ParsedTransaction? {
        YAPPY_RECIBIDO_REGEX.find(text)?.let { match ->
            val amount = match.groupValues[2].replace(",", "").toDoubleOrNull() ?: return null
            return ParsedTransaction(
                amount = amount,
                type = TransactionType.INCOME,
                merchant = match.groupValues[1].trim(),
                source = "yappy"
            )
        }
        val match = PURCHASE_REGEX.find(text) ?: return null
        val amount = match.groupValues[1].toDoubleOrNull() ?: return null
        // The lazy merchant group stops at the first " con la", so a merchant containing that
        // phrase is cut short.
        val merchant = match.groupValues[2].replace(Regex("\\s+"), " ").trim()
        return ParsedTransaction(
            amount = amount,
            type = TransactionType.EXPENSE,
            merchant = merchant,
            source = "banco_general"
        )
    }
}
