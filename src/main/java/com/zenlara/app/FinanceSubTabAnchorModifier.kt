/*
 * Turns a finance sub-tab into a Modifier: the accounts and recurring tabs get tour anchors under
 * fixed ids tied to the given TourState, and every other tab gets the plain Modifier.
 */
package com.zenlara.app

import androidx.compose.ui.Modifier
import com.zenlara.app.tour.TourState
import com.zenlara.app.tour.tourAnchor

class FinanceSubTabAnchorModifier(
    private val tourState: TourState,
) : (FinanceSubTab) -> Modifier {
    override fun invoke(tab: FinanceSubTab): Modifier =
        when (tab) {
            FinanceSubTab.ACCOUNTS -> Modifier.tourAnchor("finances_accounts_chip", tourState)
            FinanceSubTab.RECURRING -> Modifier.tourAnchor("finances_recurring_chip", tourState)
            else -> Modifier
        }
}
