/*
 * Top-level helpers that read and write Compose MutableState holders, each taking the holder as
 * its first argument, so these functions keep no state of their own. Every getter returns
 * state.value and every setter assigns it, and that write is what notifies any composable that
 * read the value and schedules it to recompose. Whatever owns the MutableState objects decides
 * their lifetime; these helpers only pass values through without checks, copies or defaults. The
 * one helper with more logic ends the onboarding tour: it stops the tour, switches the tab to
 * HOME, then saves the "tour seen" flag for a user id on a coroutine.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.AppNotification
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.repository.UserPreferencesRepository
import com.zenlara.app.i18n.Strings
import com.zenlara.app.recurring.CobrosPorConfirmar
import com.zenlara.app.tour.TourState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading through state.value inside a composable subscribes that composable, so a later write
 * through the matching setter recomposes it.
 */
fun moneyLogHomeTab(state: MutableState<MoneyLogTab>): MoneyLogTab = state.value

fun moneyLogHomeFlagOne(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setters replace the held value outright; whether writing an equal value triggers recomposition
 * depends on the policy the MutableState was created with, not on this function.
 */
fun setMoneyLogHomeFlagOne(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }

fun moneyLogHomeSubTab(state: MutableState<RegisterSubTab>): RegisterSubTab = state.value
fun moneyLogHomeDate(state: MutableState<LocalDate>): LocalDate = state.value
/**
 * Null is stored and returned as is, so callers must treat null as a real state rather than a
 * missing read.
 */
fun moneyLogHomeText(state: MutableState<String?>): String? = state.value
/**
 * Holds at most one CobrosPorConfirmar.Pendiente at a time; writing a new one through
 * setMoneyLogHomePending replaces the previous one.
 */
fun moneyLogHomePending(state: MutableState<CobrosPorConfirmar.Pendiente?>): CobrosPorConfirmar.Pendiente? = state.value
fun moneyLogHomeTextTwo(state: MutableState<String?>): String? = state.value
fun moneyLogHomeFlagTwo(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagTwo(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
/**
 * Returns the list reference the state holds; observers only react when a new list is assigned, so
 * changes must go through setMoneyLogHomeNotifications with a fresh list.
 */
fun moneyLogHomeNotifications(state: MutableState<List<AppNotification>>): List<AppNotification> = state.value
fun moneyLogHomeFlagThree(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagThree(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
fun moneyLogHomeFlagFour(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagFour(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
fun moneyLogHomeFlagFive(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagFive(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
/**
 * Any Int is accepted, including negatives and zero, because the setter performs no range check.
 */
fun moneyLogHomeCount(state: MutableState<Int>): Int = state.value
fun setMoneyLogHomeCount(
    state: MutableState<Int>,
    value: Int,
) { state.value = value }
fun moneyLogHomeTextThree(state: MutableState<String?>): String? = state.value
private fun moneyLogHomeFlagSix(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagSix(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
/**
 * Null and 0 are distinct values here, so a reader can tell "no count" apart from a count of zero.
 */
fun moneyLogHomeOptionalCount(state: MutableState<Int?>): Int? = state.value
fun moneyLogHomeFlagSeven(state: MutableState<Boolean>): Boolean = state.value
private fun setMoneyLogHomeFlagSeven(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
fun moneyLogHomeFlagEight(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagEight(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
fun moneyLogHomeGroups(state: MutableState<List<JointGroup>>): List<JointGroup> = state.value
fun moneyLogHomeIndex(state: MutableState<Int>): Int = state.value
/**
 * No bounds check is made, so the caller must keep the index inside the range of whatever it
 * selects from.
 */
fun setMoneyLogHomeIndex(
    state: MutableState<Int>,
    value: Int,
) { state.value = value }

/**
 * Order matters: stopping the tour and switching tabs happen synchronously, so the screen updates
 * at once even if the save later fails or the scope is cancelled first.
 */
fun moneyLogHomeFinishTour(
    tourState: TourState,
    scope: CoroutineScope,
    tabState: MutableState<MoneyLogTab>,
    uid: String,
) {
    tourState.stop()
    // Uses the same setter as the rest of the file, so anything reading tabState recomposes onto
    // HOME.
    setMoneyLogHomeTab(tabState, MoneyLogTab.HOME)
    // The save runs asynchronously in the caller's scope; if that scope is cancelled before the
    // write completes, the flag may never be stored and the tour could show again.
    scope.launch {
        try {
            // A new UserPreferencesRepository is built on every call, and the flag is stored per
            // uid, so each user keeps a separate record.
            UserPreferencesRepository().setOnboardingTourSeen(uid, true)
        } catch (e: Exception) {
            // Failing to persist the "tour seen" flag is not fatal; ignore it.
        }
    }
}
private fun moneyLogHomeFlagNine(state: MutableState<Boolean>): Boolean = state.value
fun setMoneyLogHomeFlagNine(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
private fun moneyLogHomeFlagTen(state: MutableState<Boolean>): Boolean = state.value
private fun setMoneyLogHomeFlagTen(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
private fun moneyLogHomeDateTwo(state: MutableState<LocalDate>): LocalDate = state.value
fun moneyLogHomeStrings(state: MutableState<Strings>): Strings = state.value
private fun moneyLogHomeFlagEleven(state: MutableState<Boolean>): Boolean = state.value
private fun setMoneyLogHomeFlagEleven(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }
/**
 * These root setters take Boolean?, giving three states (true, false, null); passing null stores
 * null rather than false.
 */
private fun setRootFirstFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootFirstText(
    state: MutableState<String?>,
    value: String?,
) { state.value = value }
private fun setRootSecondText(
    state: MutableState<String?>,
    value: String?,
) { state.value = value }
private fun setRootSecondFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootThirdFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootFourthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootFifthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootSixthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootSeventhFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootEighthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootNinthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
private fun setRootTenthFlag(
    state: MutableState<Boolean?>,
    value: Boolean?,
) { state.value = value }
/**
 * Category, account, recurring and goal setters replace the whole value; a list is swapped as a
 * new reference and not merged with the old one.
 */
fun setCategoryNameFirst(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setCategoryListValue(
    state: MutableState<List<String>>,
    value: List<String>,
) { state.value = value }
fun setCategoryNameSecond(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setAccountNameFirst(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setAccountNameSecond(
    state: MutableState<String>,
    value: String,
) { state.value = value }
/**
 * Null clears the selection, which differs from selecting index 0.
 */
fun setAccountIndexFirst(
    state: MutableState<Int?>,
    value: Int?,
) { state.value = value }
fun setAccountIndexSecond(
    state: MutableState<Int?>,
    value: Int?,
) { state.value = value }
fun setAccountListValue(
    state: MutableState<List<String>>,
    value: List<String>,
) { state.value = value }
fun setAccountNameThird(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setRecurringNameFirst(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setRecurringNameSecond(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setRecurringNameThird(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setRecurringListValue(
    state: MutableState<List<String>>,
    value: List<String>,
) { state.value = value }
fun setRecurringNameFourth(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setGoalNameFirst(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setGoalNameSecond(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setGoalNameThird(
    state: MutableState<String>,
    value: String,
) { state.value = value }
fun setGoalNameFourth(
    state: MutableState<String>,
    value: String,
) { state.value = value }
/**
 * moneyLogHomeFinishTour also writes through this setter, so the tab can change both from user
 * navigation and from ending the tour.
 */
fun setMoneyLogHomeTab(
    state: MutableState<MoneyLogTab>,
    value: MoneyLogTab,
) { state.value = value }
fun setMoneyLogHomeSubTab(
    state: MutableState<RegisterSubTab>,
    value: RegisterSubTab,
) { state.value = value }
fun setMoneyLogHomeDate(
    state: MutableState<LocalDate>,
    value: LocalDate,
) { state.value = value }
fun setMoneyLogHomeText(
    state: MutableState<String?>,
    value: String?,
) { state.value = value }
/**
 * Passing null clears the pending item.
 */
fun setMoneyLogHomePending(
    state: MutableState<CobrosPorConfirmar.Pendiente?>,
    value: CobrosPorConfirmar.Pendiente?,
) { state.value = value }
fun setMoneyLogHomeTextTwo(
    state: MutableState<String?>,
    value: String?,
) { state.value = value }
/**
 * The new list replaces the old one, so appending one notification means building a new list that
 * includes the existing items.
 */
fun setMoneyLogHomeNotifications(
    state: MutableState<List<AppNotification>>,
    value: List<AppNotification>,
) { state.value = value }
private fun setMoneyLogHomeTextThree(
    state: MutableState<String?>,
    value: String?,
) { state.value = value }
private fun setMoneyLogHomeOptionalCount(
    state: MutableState<Int?>,
    value: Int?,
) { state.value = value }
private fun setMoneyLogHomeGroups(
    state: MutableState<List<JointGroup>>,
    value: List<JointGroup>,
) { state.value = value }
private fun setMoneyLogHomeDateTwo(
    state: MutableState<LocalDate>,
    value: LocalDate,
) { state.value = value }
/**
 * Swapping the Strings object makes every composable that read it through moneyLogHomeStrings
 * recompose with the new text.
 */
fun setMoneyLogHomeStrings(
    state: MutableState<Strings>,
    value: Strings,
) { state.value = value }
