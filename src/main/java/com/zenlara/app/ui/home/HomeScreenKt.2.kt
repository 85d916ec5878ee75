package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.home.HomeScope
import com.zenlara.app.recurring.PaydaySlotShares
import java.time.LocalDate

/**
 * Every reader here returns state.value, so a call made during composition subscribes the caller
 * to that state and a later write recomposes it. A call from a click handler or coroutine only
 * takes the current value.
 */
private fun readDate(state: MutableState<LocalDate>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

/**
 * Whether this write triggers recomposition depends on the state's equality policy; each writer
 * assigns the value as given.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>) = state.value

private fun readSelectedDate(state: MutableState<LocalDate>) = state.value

/**
 * Compose tracks only which list is held, so an edit counts only when a new list instance is
 * written.
 */
private fun readExpenses(state: MutableState<List<Expense>>) = state.value

private fun readCategories(state: MutableState<List<Category>>) = state.value

private fun readAccounts(state: MutableState<List<Account>>) = state.value

private fun readCategory(state: MutableState<Category>) = state.value

private fun readEnabled(state: MutableState<Boolean>) = state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>) = state.value

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readScope(state: MutableState<HomeScope>) = state.value

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpen(state: MutableState<Boolean>) = state.value

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPending(state: MutableState<Boolean>) = state.value

private fun writePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readQuery(state: MutableState<String>) = state.value

private fun readCount(state: MutableState<Int>) = state.value

private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readLabels(state: MutableState<Map<String, String>>) = state.value

private fun readRecurring(state: MutableState<List<RecurringExpense>>) = state.value

private fun readSelectedIds(state: MutableState<Set<String>>) = state.value

private fun readShares(state: MutableState<PaydaySlotShares.Shares>) = state.value
