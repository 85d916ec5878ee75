/*
 * Renders the destination-account choices of a transfer dialog as dropdown items, leaving out the
 * current source account, and adds a create-account item at the end. Picking an account does four
 * things: it stores the account id, closes the menu, clears the typed amount digits and, when a
 * user id is set, starts the repository flow for that account in the given scope.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.ui.components.ItemCrearEnMenu
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn

@Composable
private fun ColumnScope.TransferDialogAccountMenu(
    fromIdState: MutableState<String>,
    accountsState: MutableState<List<Account>>,
    scope: CoroutineScope,
    toIdState: MutableState<String>,
    toMenuExpandedState: MutableState<Boolean>,
    transferAmountDigitsState: MutableState<String>,
    repo: ExpenseRepository,
    uid: String,
    dateState: MutableState<LocalDate?>,
    creandoCuentaParaState: MutableState<String?>,
) {
    val fromId = fromIdState.value
    // Filtering out fromId keeps the source and destination different. With one account that is
    // already the source, no items are listed.
    val toAccounts = accountsState.value.filter { it.id != fromId }
    toAccounts.forEach { account ->
        DropdownMenuItem(
            text = { Text(account.name) },
            onClick = {
                toIdState.value = account.id
                toMenuExpandedState.value = false
                transferAmountDigitsState.value = ""
                uid.takeIf { it.isNotEmpty() }?.let { userId ->
                    val cutoff = dateState.value ?: LocalDate.now()
                    // launchIn starts collecting at once and does not wait. The job runs for as
                    // long as scope does.
                    repo.recalcularSaldosCuenta(userId, account.id, cutoffDate = cutoff)
                        .launchIn(scope)
                }
            }
        )
    }
    // true when at least one destination account is listed above
    val hayCuentasDestino = accountsState.value.any { it.id != fromIdState.value }
    ItemCrearEnMenu(
        "+ Crear cuenta",
        hayCuentasDestino,
        onClick = {
            toMenuExpandedState.value = false
            creandoCuentaParaState.value = "to"
        }
    )
}
