/*
 * Composable slot that just renders the quick-actions content it receives.
 */
package com.zenlara.app

import androidx.compose.runtime.Composable

@Composable
private fun QuickActionsFabSlot(quickActionsFab: @Composable () -> Unit) {
    quickActionsFab()
}
