/*
 * Helpers for an onboarding-goal screen read and write caller-owned Compose state (three text
 * drafts, two flags and an optional selection) through its value only. A reset blanks the drafts
 * and the selection. A suspend step records that a user has seen the goal screen, then runs a
 * finish callback. A settings lookup checks notification-listener access.
 */
package com.zenlara.app

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.UserPreferencesRepository

/** Reads the first onboarding-goal draft field. */
private fun readGoalField1(state: MutableState<String>): String = state.value

/** Reads the second onboarding-goal draft field. */
private fun readGoalField2(state: MutableState<String>): String = state.value

/** Reads the third onboarding-goal draft field. */
private fun readGoalField3(state: MutableState<String>): String = state.value

private fun readGoalFlag1(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value to Compose state causes composables that read this flag to recompose.
 */
private fun writeGoalFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Reads the optional onboarding-goal selection. */
private fun readGoalSelection(state: MutableState<String?>): String? = state.value

private fun readGoalFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeGoalFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Marks the goal screen as seen, then hands off; a failed save still leaves the screen. */
private suspend fun markGoalSeen(userId: String, onFinish: () -> Unit) {
    try {
        UserPreferencesRepository().setOnboardingGoalSeen(userId, true)
    } catch (e: Exception) {
    }
    // Runs only after the save attempt has returned or thrown, so the hand-off follows the write.
    onFinish()
}

/** Clears the draft fields and the selection. */
private fun resetGoalFields(
    field1: MutableState<String>,
    field2: MutableState<String>,
    field3: MutableState<String>,
    selection: MutableState<String?>,
) {
    // The drafts are non-null Strings, so clearing sets them to empty text rather than null.
    field1.value = ""
    field2.value = ""
    field3.value = ""
    selection.value = null
}

/** True when this app is listed among the enabled notification listeners. */
private fun hasNotificationAccess(context: Context): Boolean {
    // The setting is a colon-separated list of listener component names, or null when none are
    // enabled.
    val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
    // A substring match counts any listener whose name contains this package name.
    return enabled != null && enabled.contains(context.packageName)
}
