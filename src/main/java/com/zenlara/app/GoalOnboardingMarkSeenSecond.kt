/*
 * Suspending call passing its user id and onDone callback to goalOnboardingMarkSeen.
 */
package com.zenlara.app

private class GoalOnboardingMarkSeenSecond(private val userId: String, private val onDone: () -> Unit) {
    suspend operator fun invoke() {
        goalOnboardingMarkSeen(userId, onDone)
    }
}
