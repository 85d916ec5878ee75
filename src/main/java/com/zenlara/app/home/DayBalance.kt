/*
 * Holds one day's net transaction total and the running balance through that day.
 */
package com.zenlara.app.home

import java.time.LocalDate

data class DayBalance(val date: LocalDate, val netAmount: Double, val cumulativeAmount: Double)
