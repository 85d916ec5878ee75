/*
 * Consumes a one-shot flag: if it is set, this selects the accounts tab and clears the flag so it
 * fires once.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

private fun openAccountsTabIfRequested(abrirCuentas: MutableState<Boolean>, subTab: MutableState<FinanceSubTab>) {
    if (abrirCuentas.value) {
        subTab.value = FinanceSubTab.ACCOUNTS
        abrirCuentas.value = false
    }
}
