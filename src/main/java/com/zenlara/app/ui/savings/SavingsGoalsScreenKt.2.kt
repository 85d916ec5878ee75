package com.zenlara.app.ui.savings

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.planning.MonthlyObligations
import com.zenlara.app.savings.PercentSavingsGoal

// Small state helpers for the savings goals screen: flag readers and writers for the goal
// form, and setters that store screen values (lists, accounts, schedules, amounts, plans and
// text) into Compose state.

private fun readGoalFormFlagOne(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning state.value triggers recomposition of everything that read this flag; writing the same
 * value again is ignored by the default structural equality policy.
 */
internal fun writeGoalFormFlagOne(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readGoalFormFlagTwo(state: MutableState<Boolean>): Boolean = state.value

internal fun writeGoalFormFlagTwo(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readGoalFormFlagThree(state: MutableState<Boolean>): Boolean = state.value

internal fun writeGoalFormFlagThree(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/**
 * Replaces the whole list rather than changing it in place, so Compose sees a new value and
 * recomposes readers; mutating the old list would go unnoticed.
 */
private fun setSavingsGoalPairs(state: MutableState<List<Pair<SavingsGoal, Double>>>, list: List<Pair<SavingsGoal, Double>>) { state.value = list }

internal fun setAccountList(state: MutableState<List<Account>>, list: List<Account>) { state.value = list }

/**
 * Readers see the new schedule on their next recomposition, not immediately.
 */
private fun setPaymentSchedule(state: MutableState<PaymentSchedule>, schedule: PaymentSchedule) { state.value = schedule }

// Plain String form fields.
internal fun setScreenTextOne(state: MutableState<String>, s: String) { state.value = s }

internal fun setScreenTextTwo(state: MutableState<String>, s: String) { state.value = s }

internal fun setScreenTextThree(state: MutableState<String>, s: String) { state.value = s }

internal fun setScreenTextFour(state: MutableState<String>, s: String) { state.value = s }

internal fun setScreenTextFive(state: MutableState<String>, s: String) { state.value = s }

private fun setScreenTextSix(state: MutableState<String>, s: String) { state.value = s }

private fun setScreenTextSeven(state: MutableState<String>, s: String) { state.value = s }

private fun setScreenTextEight(state: MutableState<String>, s: String) { state.value = s }

private fun setScreenTextNine(state: MutableState<String>, s: String) { state.value = s }

internal fun setScreenTextTen(state: MutableState<String>, s: String) { state.value = s }

/**
 * Stores the Double as given; NaN or negative amounts are not rejected here.
 */
private fun setAmount(state: MutableState<Double>, d: Double) { state.value = d }

// Mutable state for the form's percent plan and the monthly-budget breakdown.
private fun setPercentPlan(state: MutableState<PercentSavingsGoal.Plan>, plan: PercentSavingsGoal.Plan) { state.value = plan }

/**
 * The breakdown is swapped as one object, so readers never see a mix of old and new figures.
 */
private fun setMonthlyBreakdown(state: MutableState<MonthlyObligations.Breakdown>, breakdown: MonthlyObligations.Breakdown) { state.value = breakdown }

internal fun setScreenTextEleven(state: MutableState<String>, s: String) { state.value = s }

private fun setScreenTextTwelve(state: MutableState<String>, s: String) { state.value = s }
