/*
 * Composable content lambda that shows the stored account's name as a single Text.
 */
package com.zenlara.app.ui.importing

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenlara.app.data.model.Account

private class AccountText(
    private val cuenta: Account,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(cuenta.name)
    }
}
