/*
 * Thin accessors read and write Compose MutableState holders passed in by the caller, so the
 * holders themselves live elsewhere. The suspending helper finishes its storage attempt before
 * invoking its callback.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

// State readers and writers for the recurring onboarding screen, plus a suspending helper
// that stores the recurring-onboarding seen flag and then runs a callback.
internal fun recurringOnboardingText1(state: MutableState<String>) = state.value

private fun recurringOnboardingText2(state: MutableState<String>) = state.value

private fun recurringOnboardingText3(state: MutableState<String>) = state.value

internal fun recurringOnboardingFlag1(state: MutableState<Boolean>) = state.value

/**
 * Assigning value notifies Compose, so composables reading this holder recompose.
 */
internal fun setRecurringOnboardingFlag1(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun recurringOnboardingList(state: MutableState<List<String>>) = state.value

private fun recurringOnboardingText4(state: MutableState<String>) = state.value

private fun recurringOnboardingFlag2(state: MutableState<Boolean>) = state.value

internal fun setRecurringOnboardingFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Failures while storing the flag are ignored; the callback runs either way.
internal suspend fun recurringOnboardingMarkSeen(userId: String, onDone: () -> Unit) {
  // A fresh repository is built on every call, and the flag is only ever set to true here, never
  // cleared.
  try { com.zenlara.app.data.repository.UserPreferencesRepository().setOnboardingRecurringSeen(userId, true) } catch (_: Exception) {}
  // onDone runs only after the store call returns or throws, so it never runs before the write is
  // attempted.
  onDone()
}
