/*
 * Forwards the user id and callback to `categoryOnboardingMarkSeen` unchanged.
 */
package com.zenlara.app

suspend fun markCategoryOnboardingSeen(userId: String, onDone: () -> Unit) =
  categoryOnboardingMarkSeen(userId, onDone)
