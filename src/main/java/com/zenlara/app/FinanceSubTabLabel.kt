/*
 * Maps each finance sub-tab to its label in a Strings bundle; the title extension builds a mapper
 * over the given strings and applies it to the receiver.
 */
package com.zenlara.app

import com.zenlara.app.i18n.Strings

private class FinanceSubTabLabel(
    private val currentStrings: Strings,
) : (FinanceSubTab) -> String {
    override fun invoke(tab: FinanceSubTab): String =
        when (tab) {
            // The when has no else branch, so a new sub-tab breaks compilation until it gets a
            // label.
            FinanceSubTab.CATEGORIES -> currentStrings.tabCategories
            FinanceSubTab.ACCOUNTS -> currentStrings.tabAccounts
            FinanceSubTab.DEBTS -> currentStrings.tabDebts
            FinanceSubTab.SAVINGS -> currentStrings.tabSavings
            FinanceSubTab.RECURRING -> currentStrings.tabRecurring
        }
}

/** Label of the sub-tab in the given strings. */
fun FinanceSubTab.title(strings: Strings): String = FinanceSubTabLabel(strings)(this)
