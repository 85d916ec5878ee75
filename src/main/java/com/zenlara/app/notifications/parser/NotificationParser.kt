package com.zenlara.app.notifications.parser

/**
 * Parses one notification package into a transaction. Each parser knows a single
 * app's text format.
 */
interface NotificationParser {
    /** The notification package this parser handles. */
    val packageName: String

    /** The parsed transaction, or null when the text is not a recognized movement. */
    fun parse(title: String?, text: String): ParsedTransaction?
}
