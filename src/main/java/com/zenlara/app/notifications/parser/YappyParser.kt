package com.zenlara.app.notifications.parser

import kotlin.text.Regex

/**
 * Parses Yappy notifications. Only received payments are recognized; anything else
 * is ignored (parse returns null).
 */
object YappyParser : NotificationParser {

    override val packageName = "com.bgeneral.yappy"

    // "Recibiste $14.00 de <nombre> vía Yappy"
    private val RECEIVED_REGEX = Regex("""Recibiste \$(\d+\.\d{2}) de (.+?) vía Yappy""")

    override fun parse(title: String?, text: String): ParsedTransaction? {
        val match = RECEIVED_REGEX.find(text) ?: return null
        // No thousands separator is allowed here, unlike BancoGeneralParser, so "$1,250.00" is
        // ignored.
        val amount = match.groupValues[1].toDoubleOrNull() ?: return null
        // The source matches BancoGeneralParser's Yappy source, so both report the same origin.
        return ParsedTransaction(
            amount = amount,
            type = TransactionType.INCOME,
            merchant = match.groupValues[2].trim(),
            source = "yappy"
        )
    }
}
