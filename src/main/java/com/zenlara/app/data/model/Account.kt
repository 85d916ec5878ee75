/*
 * Holds one account's settings as a data class that kotlinx.serialization converts to and from
 * records whose keys are snake_case, with each key mapped to a camelCase property by @SerialName.
 * The account-type, credit, payoff, fee, grouping, reminder and card-digit fields all have
 * defaults, so the shared model can carry every account kind.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userId and name lack defaults, so decoding fails when user_id or name is missing. Any other
 * absent key takes its default: null, zero, false or an empty list.
 */
@Serializable
data class Account(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    val name: String,
    @SerialName("account_type") val accountType: String? = null,
    @SerialName("initial_balance") val initialBalance: Double = 0.0,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("credit_limit") val creditLimit: Double? = null,
    @SerialName("statement_day") val statementDay: Int? = null,
    @SerialName("payment_due_day") val paymentDueDay: Int? = null,
    @SerialName("average_window_months") val averageWindowMonths: Int? = null,
    @SerialName("payoff_target_date") val payoffTargetDate: String? = null,
    @SerialName("payoff_target_amount") val payoffTargetAmount: Double? = null,
    @SerialName("monthly_fee") val monthlyFee: Double? = null,
    @SerialName("monthly_rate") val monthlyRate: Double? = null,
    @SerialName("overlimit_fee") val overlimitFee: Double? = null,
    @SerialName("plan_monthly_payment") val planMonthlyPayment: Double? = null,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("is_primary") val isPrimary: Boolean = false,
    
    // --- Reminder flags ---
    @SerialName("statement_reminder_enabled") val statementReminderEnabled: Boolean = false,
    @SerialName("statement_reminder_days_before") val statementReminderDaysBefore: Int? = null,
    @SerialName("payment_due_reminder_enabled") val paymentDueReminderEnabled: Boolean = false,
    @SerialName("payment_due_reminder_days_before") val paymentDueReminderDaysBefore: Int? = null,
    
    @SerialName("card_digits") val cardDigits: List<String> = emptyList()
)
