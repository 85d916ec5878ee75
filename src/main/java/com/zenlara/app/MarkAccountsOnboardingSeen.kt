/*
 * Forwards the user id and callback to `accountsOnboardingMarkSeen` unchanged.
 */
package com.zenlara.app

suspend fun markAccountsOnboardingSeen(userId: String, onDone: () -> Unit) =
  accountsOnboardingMarkSeen(userId, onDone)
