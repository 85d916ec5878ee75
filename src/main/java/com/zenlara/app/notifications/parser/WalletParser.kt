package com.zenlara.app.notifications.parser

import kotlin.text.Regex

/**
 * Parses Google Wallet notifications. Only text containing a payment of the shape
 * "$1.25 con ..." is recognized; anything else is ignored (parse returns null).
 */
object WalletParser : NotificationParser {

    override val packageName = "com.google.android.apps.walletnfcrel"

    // Matches "$1.25 con " followed by any trailing text.
    private val PAYMENT_REGEX = Regex("""\$(\d+\.\d{2}) con .+""")

    override fun parse(title: String?, text: String): ParsedTransaction? {
        // The amount needs exactly two decimals and no thousands separators, so "$1,250.00" does
        // not match.
        val match = PAYMENT_REGEX.find(text) ?: return null
        val amount = match.groupValues[1].toDoubleOrNull() ?: return null
        return ParsedTransaction(
            amount = amount,
            type = TransactionType.EXPENSE,
            merchant = title?.trim()?.takeIf { it.isNotBlank() },
            source = "google_wallet"
        )
    }
}
