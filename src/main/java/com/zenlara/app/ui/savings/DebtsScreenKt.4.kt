package com.zenlara.app.ui.savings

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.InformalDebtPayment

// Small helpers that write a value into one of the DebtsScreen's Compose state holders.

internal fun setDebts5(state: MutableState<List<InformalDebt>>, list: List<InformalDebt>) { state.value = list }

/**
 * The whole map is replaced, not merged, so callers must pass every entry that should remain; a
 * key left out disappears from the state.
 */
internal fun setTotals8(state: MutableState<Map<String, Double>>, map: Map<String, Double>) { state.value = map }

/**
 * Each call swaps the entire map, so adding payments for one debt means passing a map that still
 * holds every other debt's key.
 */
internal fun setPayments11(state: MutableState<Map<String, List<InformalDebtPayment>>>, map: Map<String, List<InformalDebtPayment>>) { state.value = map }

private fun setText14(state: MutableState<String>, s: String) { state.value = s }

private fun setText17(state: MutableState<String>, s: String) { state.value = s }

private fun setText20(state: MutableState<String>, s: String) { state.value = s }

private fun setText23(state: MutableState<String>, s: String) { state.value = s }

/**
 * The set is stored as given; an empty set clears every name held before.
 */
private fun setNames26(state: MutableState<Set<String>>, set: Set<String>) { state.value = set }

private fun setText29(state: MutableState<String>, s: String) { state.value = s }

private fun setText32(state: MutableState<String>, s: String) { state.value = s }

private fun setText35(state: MutableState<String>, s: String) { state.value = s }

private fun setText38(state: MutableState<String>, s: String) { state.value = s }

private fun setText41(state: MutableState<String>, s: String) { state.value = s }

private fun setText44(state: MutableState<String>, s: String) { state.value = s }

private fun setDebtText50(state: MutableState<String>, s: String) { state.value = s }

private fun setDebtText53(state: MutableState<String>, s: String) { state.value = s }

private fun setDebtText56(state: MutableState<String>, s: String) { state.value = s }

private fun setText59(state: MutableState<String>, s: String) { state.value = s }

private fun setPaymentText62(state: MutableState<String>, s: String) { state.value = s }

private fun setPaymentText65(state: MutableState<String>, s: String) { state.value = s }

private fun setText74(state: MutableState<String>, s: String) { state.value = s }

private fun setText80(state: MutableState<String>, s: String) { state.value = s }
