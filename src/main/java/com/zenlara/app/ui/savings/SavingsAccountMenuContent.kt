package com.zenlara.app.ui.savings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.zenlara.app.data.model.Account
import com.zenlara.app.ui.components.ItemCrearEnMenu

// Contenido del menú desplegable para elegir la cuenta de ahorro.
private class SavingsAccountMenuContent(
    private val savingsAccountMenuExpanded: MutableState<Boolean>,
    private val savingsAccountId: MutableState<String>,
    private val accounts: MutableState<List<Account>>,
    private val creandoCuentaPorcentaje: MutableState<Boolean>
) : (ColumnScope, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        `$this$DropdownMenu`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        val `$dirty` = `$changed`
        // When no input changed and the composer allows skipping, the previous menu content is
        // reused and nothing below runs.
        if (`$dirty` and 81 == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        // Trace start and end are both guarded by the same check, so they stay paired only while a
        // trace is in progress.
        if (isTraceInProgress()) {
            traceEventStart(
                588913188,
                `$dirty`,
                -1,
                "com.zenlara.app.ui.savings.SavingsGoalsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SavingsGoalsScreen.kt:367)"
            )
        }
        // The first entry clears the selection by setting the account id to the empty string, so
        // "no account" is a choice the user can make explicitly.
        DropdownMenuItem(
            text = `ComposableSingletons$SavingsGoalsScreenKt`.`lambda-1`,
            onClick = {
                `SavingsGoalsScreen$lambda$68`(
                    savingsAccountMenuExpanded,
                    false
                )
                `SavingsGoalsScreen$lambda$65`(
                    savingsAccountId,
                    ""
                )
            },
            modifier = null,
            leadingIcon = null,
            trailingIcon = null,
            enabled = false,
            colors = null,
            contentPadding = null,
            interactionSource = null,
            `$composer` = `$composer`,
            `$changed` = 54,
            `$default` = 508
        )
        // One entry per account, in list order. Picking one closes the menu and stores that
        // account's id. An empty list leaves only the clear entry and the create entry.
        for (account in `SavingsGoalsScreen$lambda$7`(accounts)) {
            DropdownMenuItem(
                text = composableLambda(
                    `$composer`,
                    6885322,
                    true,
                    AccountItemLabel(account)
                ),
                onClick = {
                    `SavingsGoalsScreen$lambda$68`(
                        savingsAccountMenuExpanded,
                        false
                    )
                    `SavingsGoalsScreen$lambda$65`(
                        savingsAccountId,
                        account.id
                    )
                },
                modifier = null,
                leadingIcon = null,
                trailingIcon = null,
                enabled = false,
                colors = null,
                contentPadding = null,
                interactionSource = null,
                `$composer` = `$composer`,
                `$changed` = 6,
                `$default` = 508
            )
        }
        // Creating an account closes the menu first, then opens the create dialog. The new account
        // is selected later by AccountCreatedHandler, not here.
        ItemCrearEnMenu(
            texto = "+ Crear cuenta",
            primero = false,
            onClick = {
                `SavingsGoalsScreen$lambda$68`(
                    savingsAccountMenuExpanded,
                    false
                )
                `SavingsGoalsScreen$lambda$71`(
                    creandoCuentaPorcentaje,
                    true
                )
            },
            `$composer`,
            390,
            2
        )
        // Ends the trace section opened at the top of this call.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
