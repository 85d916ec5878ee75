package com.zenlara.app.ui.joint

import androidx.compose.runtime.MutableState

import com.zenlara.app.format.MoneyFormat

/**
 * Formats one per-person balance as the member's display name, a space and
 * the signed amount.
 */
internal class MemberAmountLabel(private val usernames: MutableState<Map<String, String>>) :
    (Map.Entry<String, Double>) -> CharSequence {
    /**
     * Reads the current username map on each call, so a later username fetch changes the label
     * without rebuilding this object.
     */
    override fun invoke(entry: Map.Entry<String, Double>): CharSequence =
        displayName(usernames, entry.key) + " " + MoneyFormat.signed(entry.value)
}
