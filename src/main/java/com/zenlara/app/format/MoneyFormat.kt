/*
 * Formats amounts US style with comma grouping. whole truncates toward zero, and signed puts the
 * minus before the dollar sign, e.g. -1234.5 gives "-$1,234.50".
 */
package com.zenlara.app.format

import java.util.Locale

object MoneyFormat {
    fun full(amount: Double): String =
        String.format(Locale.US, "%,.2f", amount)

    fun whole(amount: Double): String =
        String.format(Locale.US, "%,d", amount.toLong())

    fun signed(amount: Double): String =
        if (amount < 0) "-$${full(-amount)}" else "$${full(amount)}"
}
