/*
 * Composable slot that only renders the floating-action content it is given.
 */
package com.zenlara.app

import androidx.compose.runtime.Composable

@Composable
private fun FinanceQuickActionsFabSlot(quickActionsFab: @Composable () -> Unit) {
    quickActionsFab()
}
