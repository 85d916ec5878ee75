package com.zenlara.app.notifications.parser

/** Routes a notification package to the parser that knows its format. */
object ParserRegistry {

    private val parsers: List<NotificationParser> = listOf(
        WalletParser,
        YappyParser,
        BancoGeneralParser
    )

    /**
     * associateBy keeps the last parser per package, so a duplicate packageName silently replaces
     * an earlier one.
     */
    private val byPackage: Map<String, NotificationParser> =
        parsers.associateBy { it.packageName }

    /** The parser for the notification's package, or null if unsupported. */
    fun forPackage(packageName: String): NotificationParser? = byPackage[packageName]
}
