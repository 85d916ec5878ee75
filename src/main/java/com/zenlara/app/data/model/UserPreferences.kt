/*
 * Holds one user's stored settings: language, which onboarding steps were seen, and a
 * savings-percent goal. kotlinx.serialization maps each property to its snake_case SerialName key
 * and uses the defaults for missing keys.
 */
package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userId has no default, so decoding fails without "user_id"; the savings goal and account
 * stay null until set.
 */
@Serializable
data class UserPreferences(
    @SerialName("user_id")         val userId: String,
    val language: String = "es",
    @SerialName("onboarding_goal_seen")         val onboardingGoalSeen: Boolean = false,
    @SerialName("onboarding_categories_seen")   val onboardingCategoriesSeen: Boolean = false,
    @SerialName("onboarding_tour_seen")         val onboardingTourSeen: Boolean = false,
    @SerialName("onboarding_payment_schedule_seen") val onboardingPaymentScheduleSeen: Boolean = false,
    @SerialName("onboarding_recurring_seen")    val onboardingRecurringSeen: Boolean = false,
    @SerialName("onboarding_accounts_seen")     val onboardingAccountsSeen: Boolean = false,
    @SerialName("onboarding_import_seen")       val onboardingImportSeen: Boolean = false,
    @SerialName("savings_percent_goal")         val savingsPercentGoal: Double? = null,
    @SerialName("savings_percent_window_months") val savingsPercentWindowMonths: Int = 3,
    @SerialName("savings_percent_account_id")    val savingsPercentAccountId: String? = null
)
