/*
 * Turns a date into text that includes its weekday, using DateText.withWeekday with the locale
 * taken from the given Strings.
 */
package com.zenlara.app.ui.home

import com.zenlara.app.format.DateText
import com.zenlara.app.i18n.Strings
import java.time.LocalDate

private class WeekdayDateLabel(private val strings: Strings) : (LocalDate) -> CharSequence {
  override fun invoke(it: LocalDate): CharSequence = DateText.withWeekday(it, strings.locale)
}
