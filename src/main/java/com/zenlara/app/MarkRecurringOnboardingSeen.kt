/*
 * Delegates marking recurring onboarding seen, passing user id and callback unchanged.
 */
package com.zenlara.app

private suspend fun markRecurringOnboardingSeen(userId: String, onDone: () -> Unit) =
    recurringOnboardingMarkSeen(userId, onDone)
