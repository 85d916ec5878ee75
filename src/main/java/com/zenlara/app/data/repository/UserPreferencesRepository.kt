/*
 * Reads and writes one user's row in the "moneylog_user_preferences" table through the shared
 * Supabase Postgrest client. `get` loads the row and inserts a default one when none exists. The
 * setters each update only their own columns, matched by `user_id`. Only `setSavingsPercentGoal`
 * calls `get` first, so the other setters change nothing until a row has been created.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.UserPreferences
import io.github.jan.supabase.postgrest.postgrest

class UserPreferencesRepository {
    private val postgrest = SupabaseClientProvider.client.postgrest

    suspend fun get(userId: String): UserPreferences {
        // Filters on `user_id`. `firstOrNull` yields null when no row matches, and keeps only the
        // first row if several match.
        val existing = postgrest.from("moneylog_user_preferences").select {
            filter { eq("user_id", userId) }
        }.decodeList<UserPreferences>().firstOrNull()

        // A missing row is created here, so a read can also cause a write.
        return existing ?: defaultAndPersist(userId)
    }

    private suspend fun defaultAndPersist(userId: String): UserPreferences {
        // Every field other than `userId` takes the defaults declared on `UserPreferences`.
        val default = UserPreferences(userId = userId)
        // The insert finishes before returning, and the caller gets the local object rather than
        // the row read back from the server.
        postgrest.from("moneylog_user_preferences").insert(listOf(default))
        return default
    }

    suspend fun setLanguage(userId: String, language: String) {
        // The update matches rows only by `user_id`. If no row exists yet, it affects zero rows
        // and fails silently.
        postgrest.from("moneylog_user_preferences").update({
            set("language", language)
        }) {
            filter { eq("user_id", userId) }
        }
    }

    suspend fun setOnboardingGoalSeen(userId: String, seen: Boolean) {
        postgrest.from("moneylog_user_preferences").update({
            set("onboarding_goal_seen", seen)
        }) {
            filter { eq("user_id", userId) }
        }
    }

    suspend fun setOnboardingCategoriesSeen(userId: String, seen: Boolean) {
        postgrest.from("moneylog_user_preferences").update({
            set("onboarding_categories_seen", seen)
        }) {
            filter { eq("user_id", userId) }
        }
    }

    suspend fun setOnboardingTourSeen(userId: String, seen: Boolean) {
        postgrest.from("moneylog_user_preferences").update({
            set("onboarding_tour_seen", seen)
        }) {
            filter { eq("user_id", userId) }
        }
    }

    suspend fun setOnboardingPaymentScheduleSeen(userId: String, seen: Boolean) {
        postgrest.from("moneylog_user_preferences").update({
            set("onboarding_payment_schedule_seen", seen)
        }) {
            filter { eq("user_id", userId) }
        }
    }

    suspend fun setOnboardingRecurringSeen(userId: String, seen: Boolean) {
        postgrest.from("moneylog_user_preferences").update({
            set("onboarding_recurring_seen", seen)
        }) {
            filter { eq("user_id", userId) }
        }
    }

    suspend fun setOnboardingImportSeen(userId: String, seen: Boolean) {
        postgrest.from("moneylog_user_preferences").update({
            set("onboarding_import_seen", seen)
        }) {
            filter { eq("user_id", userId) }
        }
    }

    suspend fun setOnboardingAccountsSeen(userId: String, seen: Boolean) {
        postgrest.from("moneylog_user_preferences").update({
            set("onboarding_accounts_seen", seen)
        }) {
            filter { eq("user_id", userId) }
        }
    }

    suspend fun setSavingsPercentGoal(
        userId: String,
        percent: Double?,
        windowMonths: Int,
        savingsPercentAccountId: String?
    ) {
        // Ensure a row exists before updating it.
        get(userId)
        // All three columns change in one update. A null `percent` or account id writes SQL NULL,
        // which clears the stored goal.
        postgrest.from("moneylog_user_preferences").update({
            set("savings_percent_goal", percent)
            set("savings_percent_window_months", windowMonths)
            set("savings_percent_account_id", savingsPercentAccountId)
        }) {
            filter { eq("user_id", userId) }
        }
    }
}
