/*
 * Holds one recurring expense as a serializable record: its amount, the day or days of the month
 * it is due, reminder settings, an outstanding balance and a match keyword.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps each snake_case key to a camelCase property, and a key missing on decode takes
 * the property's default. So only userId, name, amount and dayOfMonth must be present, and
 * reminderDaysBefore falls back to 0 but can still decode as an explicit null.
 */
@Serializable
data class RecurringExpense(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    val name: String,
    val amount: Double,
    @SerialName("day_of_month") val dayOfMonth: Int,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("account_id") val accountId: String? = null,
    val active: Boolean = true,
    @SerialName("second_day_of_month") val secondDayOfMonth: Int? = null,
    @SerialName("charge_day_type") val chargeDayType: String? = null,
    @SerialName("reminder_enabled") val reminderEnabled: Boolean = true,
    @SerialName("reminder_days_before") val reminderDaysBefore: Int? = 0,
    @SerialName("is_variable") val isVariable: Boolean = false,
    @SerialName("outstanding_balance") val outstandingBalance: Double = 0.0,
    @SerialName("outstanding_target_date") val outstandingTargetDate: String? = null,
    @SerialName("match_keyword") val matchKeyword: String? = null,
    @SerialName("every_months") val everyMonths: Int = 1,
    @SerialName("fixed_month") val fixedMonth: Int? = null
)
