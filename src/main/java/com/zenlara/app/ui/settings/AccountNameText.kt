/*
 * Wraps an account's name in a composable lambda that renders it as one Text.
 */
package com.zenlara.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenlara.app.data.model.Account

private class AccountNameText(private val account: Account) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(account.name)
    }
}
