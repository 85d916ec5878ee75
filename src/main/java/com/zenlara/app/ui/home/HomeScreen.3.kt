package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.ui.components.ToastOnError
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.ToastOnError
import kotlinx.coroutines.launch

@Composable
internal fun AddRecurringForDayDialog(
    userId: String,
    dayOfMonth: Int,
    onDismiss: () -> Unit,
) {
    val repository = remember { RecurringExpenseRepository() }
    // The save runs in the composition's scope and is cancelled if the dialog leaves the
    // composition.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var amountDigits by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    ToastOnError(error)
    val s = localStrings.current

    AlertDialog(
        onDismissRequest = onDismiss,
        // The title template carries a "{day}" placeholder for the day of the month
        title = { Text(s.homeAddRecurringDialogTitle.replace("{day}", dayOfMonth.toString())) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(s.nameLabel) },
                )
                MoneyLogAmountField(
                    value = amountDigits,
                    onValueChange = { amountDigits = it },
                    label = s.amountLabel,
                )
                error?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        // saving is reset on every exit path, because while it is true the OK
                        // button stays disabled and blocks duplicate adds.
                        val cents = amountDigits.toLongOrNull()
                        val nameTrim = name.trim()
                        // A null, zero or negative amount, or a blank name, returns without saving
                        // or setting an error, so the dialog stays open with the input kept.
                        if (cents == null || cents <= 0L || nameTrim.isEmpty()) {
                            saving = false
                            return@launch
                        }
                        // Reaching here means cents is positive and the name is trimmed and
                        // non-empty.
                        val r = runCatching { repository.add(RecurringExpense(userId = userId, name = nameTrim, amount = cents / 100.0, dayOfMonth = dayOfMonth)) }
                        saving = false
                        // A success clears any earlier message; a failure shows its message and
                        // keeps the dialog open for another try.
                        error = r.exceptionOrNull()?.message
                        if (r.isSuccess) {
                            onDismiss()
                        }
                    }
                },
                enabled = !saving,
            ) { Text(s.actionOk) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.actionCancel) }
        },
    )
}
