package com.zenlara.app.format

import java.util.Locale

object MoneyLogAmountFormat {
    fun display(digits: String): String =
        if (digits.isEmpty()) {
            ""
        } else {
            // For example, "123456" becomes 1234 dollars and 56 cents, shown as "1,234.56". Digits
            // that are not a valid Long give "".
            digits.toLongOrNull()?.let { cents ->
                val dollars = cents / 100
                val fraction = cents % 100
                "%,d.%02d".format(Locale.US, dollars, fraction)
            }.orEmpty()
        }

    fun toDoubleOrNull(digits: String): Double? =
        if (digits.isEmpty()) null else digits.toLongOrNull()?.let { it.toDouble() / 100.0 }

    fun digitsFor(amount: Double): String =
        Math.round(amount * 100.0).toString()

    fun sanitize(rawText: String): String {
        val digits = rawText.filter { it.isDigit() }
        return digits.take(10)
    }
}
