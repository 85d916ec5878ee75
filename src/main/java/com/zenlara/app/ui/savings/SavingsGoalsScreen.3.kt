package com.zenlara.app.ui.savings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Account
import com.zenlara.app.format.DateText
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.ui.components.ItemCrearEnMenu
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.QuickAddAccountDialog
import com.zenlara.app.ui.components.SelectorDeFecha
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Form fields of a savings goal: name, target amount, linked account and optional deadline.
 */
@Composable
internal fun GoalFormFields(
    userId: String,
    accounts: List<Account>,
    name: String,
    onNameChange: (String) -> Unit,
    amountDigits: String,
    onAmountDigitsChange: (String) -> Unit,
    targetDate: String,
    onTargetDateChange: (String) -> Unit,
    accountId: String?,
    onAccountIdChange: (String?) -> Unit,
    onAccountCreated: (Account) -> Unit,
) {
    val s = LocalStrings.current
    var menuOpen by remember { mutableStateOf(false) }
    var creandoCuenta by remember { mutableStateOf(false) }
    var dateOpen by remember { mutableStateOf(false) }
    val keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
    OutlinedTextField(
        value = name,
        onValueChange = onNameChange,
        label = { Text(s.nameLabel) },
        keyboardOptions = keyboard,
        modifier = Modifier.fillMaxWidth(),
    )
    MoneyLogAmountField(
        value = amountDigits,
        onValueChange = onAmountDigitsChange,
        modifier = Modifier.fillMaxWidth(),
        label = s.savingsTargetAmountLabel,
    )

    // A null accountId, or an id no longer in accounts, shows the "no linked account" label.
    val linkedName = accounts.firstOrNull { it.id == accountId }?.name ?: s.savingsNoLinkedAccountLabel
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.padding(top = 8.dp),
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        MoneyLogChipButton("${s.savingsLinkAccountLabel}: $linkedName", { menuOpen = true })
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Choosing this entry unlinks the goal by passing null.
            DropdownMenuItem(text = { Text(s.savingsNoLinkedAccountLabel) }, onClick = {
                onAccountIdChange(null)
                menuOpen = false
            })
            accounts.forEach { account ->
                DropdownMenuItem(text = { Text(account.name) }, onClick = {
                    onAccountIdChange(account.id)
                    menuOpen = false
                })
            }
            // The menu closes before the dialog opens so both are never shown at once.
            ItemCrearEnMenu("+ Crear cuenta", onClick = {
                menuOpen = false
                creandoCuenta = true
            })
        }
    }
    // Create an account → link it to this goal.
    if (creandoCuenta) {
        // On success the new account is passed up before its id is selected, so the caller can add
        // it to accounts and the chip can resolve its name.
        QuickAddAccountDialog(
            userId = userId,
            onDismiss = { creandoCuenta = false },
            onCreated = { created ->
                creandoCuenta = false
                onAccountCreated(created)
                onAccountIdChange(created.id)
            },
        )
    }
    Spacer(Modifier.height(8.dp))
    MoneyLogPrimaryButton(
        text = if (targetDate.isBlank()) s.savingsChooseDeadlineButton else "${s.savingsDeadlinePrefix}: ${DateText.of(targetDate, s.locale)}",
        onClick = { dateOpen = true },
    )
    if (dateOpen) {
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = try {
                // The picker works in UTC epoch millis, so the stored ISO date is taken as UTC
                // midnight; e.g. "2025-03-01" becomes 1740787200000. A blank or unparsable
                // targetDate opens the picker with nothing selected.
                LocalDate.parse(targetDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            } catch (e: Exception) {
                null
            },
        )
        DatePickerDialog(
            onDismissRequest = { dateOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // Instant.toString() renders in UTC, so the first 10 characters are the
                        // yyyy-MM-dd date, matching the format parsed above. Using the local zone
                        // here could shift the day.
                        onTargetDateChange(Instant.ofEpochMilli(it).toString().take(10))
                    }
                    dateOpen = false
                }) { Text(s.actionSave) }
            },
            dismissButton = { TextButton(onClick = { dateOpen = false }) { Text(s.cancel) } },
        ) {
            SelectorDeFecha(
                state = pickerState,
            )
        }
    }
}
