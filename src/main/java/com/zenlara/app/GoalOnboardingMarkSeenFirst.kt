/*
 * Suspending call that forwards the stored user id and callback to goalOnboardingMarkSeen.
 */
package com.zenlara.app

private class GoalOnboardingMarkSeenFirst(private val userId: String, private val onDone: () -> Unit) {
    suspend operator fun invoke() {
        goalOnboardingMarkSeen(userId, onDone)
    }
}
