/*
 * Wraps single reads and writes of Compose MutableState cells in private one-line functions and
 * adds a suspend retry helper; the functions share no state beyond the cells passed in.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Helpers that read and write Compose state cells for the root screen.

private fun readNullableFlag1(state: MutableState<Boolean>): Boolean? = state.value
private fun readText7(state: MutableState<String>): String = state.value
private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value
private fun readText10(state: MutableState<String>): String = state.value

// Runs block up to `times` times, pausing delayMs after each failed attempt; the last attempt's
// exception is not caught.
private suspend fun <T> retrying(times: Int = 3, delayMs: Long = 2000L, block: suspend () -> T): T {
    // With the defaults, two attempts run inside the loop, each failure followed by 2000 ms, and a
    // third runs below, so failures wait 4000 ms in total; a times of 1 or less skips the loop and
    // runs block once.
    repeat(times - 1) {
        // A success returns from retrying at once, skipping the remaining attempts and delays.
        try { return block() } catch (_: Exception) {}
        delay(delayMs)
    }
    return block()
}
/**
 * Assigning value makes Compose recompose whatever reads this cell.
 */
private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag20(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag21(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag23(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag24(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * The result is never null, since the cell holds a non-null Boolean.
 */
private fun readNullableFlag26(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag30(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag33(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag37(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag40(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag43(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag46(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag49(state: MutableState<Boolean>): Boolean? = state.value
private fun readNullableFlag52(state: MutableState<Boolean>): Boolean? = state.value
