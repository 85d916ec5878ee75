package com.zenlara.app

import com.zenlara.app.data.repository.UserPreferencesRepository

/**
 * Any failure in the preference write is swallowed, so onSkipped always runs afterward.
 */
private suspend fun markPaymentScheduleSeen(userId: String, onSkipped: () -> Unit) {
    // Best-effort: si falla, se sigue igual.
    try {
        UserPreferencesRepository().setOnboardingPaymentScheduleSeen(userId, true)
    } catch (e: Exception) {
    }
    onSkipped()
}
