/*
 * Stores the chosen account's id as the selection and collapses the dropdown, using state the
 * caller owns.
 */
package com.zenlara.app.ui.recurring

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account

private fun selectAccount(
    account: Account,
    selectedAccountId: MutableState<String?>,
    accountMenuExpanded: MutableState<Boolean>,
) {
    selectedAccountId.value = account.id
    accountMenuExpanded.value = false
}
