/*
 * Renders an account as a plain Material 3 text showing its name.
 */
package com.zenlara.app.ui.recurring

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenlara.app.data.model.Account

@Composable
private fun AccountNameText(account: Account) {
    Text(account.name)
}
