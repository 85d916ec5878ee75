/*
 * Shows and edits one user's reminder settings, loading them once per userId into local Compose
 * state and writing them back through ReminderSettingsRepository. Saving checks the interval
 * first, then takes a snapshot of the stored settings, writes the new values, and asks
 * ReminderScheduler to reschedule; if the write fails, it tries to put the snapshot back and
 * reschedule it. The fuel alert switch does not use the save button: each toggle is written and
 * rescheduled straight away, and it is reverted if the write fails. The load, the save and the
 * switch all report problems through the one shared error state.
 */
package com.zenlara.app.ui.settings

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.repository.ReminderSettingsRepository
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.reminder.ReminderScheduler
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.MoneyLogTimeField
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.fuel.FuelPriceCard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReminderSettingsScreen(userId: String) {
    val context = LocalContext.current
    // Remembered so recompositions reuse one repository; a new one is only created when the screen
    // enters composition again.
    val repository = remember { ReminderSettingsRepository() }
    val scope = rememberCoroutineScope()
    // Stays empty until the load finishes. If the load fails it stays empty, so Save rejects it
    // until the user types a value.
    var intervalText by remember { mutableStateOf("") }
    var timeOfDay by remember { mutableStateOf("20:00") }
    var message by remember { mutableStateOf("") }
    var enabled by remember { mutableStateOf(true) }
    var fuelAlertEnabled by remember { mutableStateOf(true) }
    // Shared by the load, the save and the fuel switch, so the latest failure overwrites earlier
    // ones. It is passed to ToastOnError and is also drawn inline below the form.
    var error by remember { mutableStateOf<String?>(null) }
    ToastOnError(error)
    var saved by remember { mutableStateOf(false) }
    // Starts as true so the exact-alarm warning stays hidden until the real check has run.
    var canScheduleExact by remember { mutableStateOf(true) }

    // Keyed on Unit, so it runs only once while the screen is in composition. Granting the
    // permission through the button below does not update this value until the screen is composed
    // again.
    LaunchedEffect(Unit) {
        canScheduleExact = ReminderScheduler.canScheduleExact(context)
    }

    // Keyed on userId, so switching users cancels the running load and reads the new user's
    // settings.
    LaunchedEffect(userId) {
        try {
            val settings = repository.get(userId)
            intervalText = settings.intervalDays.toString()
            timeOfDay = settings.timeOfDay
            message = settings.message
            enabled = settings.enabled
            fuelAlertEnabled = settings.fuelAlertEnabled
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.e("MoneyLog", "No se pudo cargar la configuración", LogSafe.of(exception))
            error = "No se pudo cargar la configuración."
        }
    }

    val strings = localStrings.current

    Column {
        MoneyLogFormCard(modifier = Modifier.padding(horizontal = 24.dp)) {
            OutlinedTextField(
                value = intervalText,
                onValueChange = { intervalText = moneyLogNumberInput(it, maxDecimals = 0) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(strings.reminderIntervalLabel) }
            )
            Spacer(modifier = Modifier.height(12.dp))
            MoneyLogTimeField(
                label = strings.reminderTimeLabel,
                value = timeOfDay,
                onValueChange = { timeOfDay = moneyLogTimeOfDayInput(it) },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(strings.reminderMessageLabel) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.padding(vertical = 4.dp)) {
                Text(strings.reminderEnabledLabel, modifier = Modifier.padding(top = 12.dp, end = 8.dp))
                Switch(
                    checked = enabled,
                    onCheckedChange = { enabled = it }
                )
            }
            // The warning and its button appear only when the check found that exact alarms cannot
            // be scheduled.
            if (!canScheduleExact) {
                Spacer(modifier = Modifier.height(8.dp))
                Text("Android puede demorar este recordatorio unos minutos u horas a menos que actives las alarmas exactas.")
                MoneyLogSecondaryButton(
                    text = "Activar alarmas exactas",
                    onClick = {
                        ReminderScheduler.requestExactAlarmPermission(context)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                )
            }
            error?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(it)
            }
            // Stays true until the next Save press clears it, even if the fields are edited in the
            // meantime.
            if (saved) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(strings.reminderSavedLabel)
            }
            Spacer(modifier = Modifier.height(16.dp))
            MoneyLogPrimaryButton(
                text = strings.saveButton,
                onClick = {
                    saved = false
                    val interval = intervalText.replace(",", ".").toDoubleOrNull()
                    if (interval == null || interval !in 1.0..365.0) {
                        // Reached for empty or unparsable text and for values outside 1..365. For
                        // example "0" or "400" land here, while "2,5" becomes 2.5, passes, and is
                        // stored as 2 by the toInt below.
                        error = "Ingresa un intervalo válido entre 1 y 365 días."
                        // Leaves only the click lambda, so nothing is launched; saved was already
                        // cleared above.
                        return@MoneyLogPrimaryButton
                    }
                    scope.launch {
                        // Snapshot of the stored settings taken before the write and used only for
                        // the rollback. If this read fails it is null, and a failed save then has
                        // nothing to restore.
                        val previous = runCatching {
                            withContext(Dispatchers.IO) { repository.get(userId) }
                        }.getOrNull()
                        runCatching {
                            withContext(Dispatchers.IO) {
                                // Sends the current fuelAlertEnabled as well, so this write also
                                // covers the value the switch saved on its own.
                                repository.update(
                                    userId = userId,
                                    intervalDays = interval.toInt(),
                                    timeOfDay = timeOfDay,
                                    message = message,
                                    enabled = enabled,
                                    fuelAlertEnabled = fuelAlertEnabled
                                )
                            }
                        }.onSuccess {
                            // Scheduling runs in its own child coroutine, so the success state
                            // below is set without waiting for it. Scheduling failures are only
                            // logged and never reach the error shown to the user.
                            scope.launch {
                                try {
                                    ReminderScheduler.schedule(context, userId)
                                    // Checked again only to log a warning. It does not refresh
                                    // canScheduleExact, so the on-screen warning is unchanged.
                                    val usedAlarmManager = ReminderScheduler.canScheduleExact(context)
                                    if (!usedAlarmManager) {
                                        Log.w("MoneyLog", "Recordatorio sin alarmas exactas autorizadas")
                                    }
                                } catch (scheduleError: CancellationException) {
                                    throw scheduleError
                                } catch (scheduleError: Exception) {
                                    Log.w("MoneyLog", "No se pudo programar el recordatorio", LogSafe.of(scheduleError))
                                }
                            }
                            error = null
                            saved = true
                        }.onFailure { exception ->
                            Log.e("MoneyLog", "No se pudo guardar la configuración", LogSafe.of(exception))
                            // Put back the settings and schedule that were active before the failed save
                            if (previous != null) {
                                // Rollback write of the snapshot. If it fails too, its failure is
                                // dropped without logging, and only the generic error below is
                                // shown.
                                runCatching {
                                    withContext(Dispatchers.IO) {
                                        // Writes back the snapshot taken before the save.
                                        repository.update(
                                            userId = userId,
                                            intervalDays = previous.intervalDays,
                                            timeOfDay = previous.timeOfDay,
                                            message = previous.message,
                                            enabled = previous.enabled,
                                            fuelAlertEnabled = previous.fuelAlertEnabled
                                        )
                                    }
                                }.onSuccess {
                                    // Reschedules after the rollback write succeeds, so the
                                    // schedule is rebuilt from the restored settings rather than
                                    // the rejected ones.
                                    scope.launch {
                                        runCatching {
                                            ReminderScheduler.schedule(context, userId)
                                        }.onFailure { scheduleError ->
                                            Log.w(
                                                "MoneyLog",
                                                "No se pudo restaurar la programación anterior",
                                                LogSafe.of(scheduleError)
                                            )
                                        }
                                    }
                                }
                            }
                            // Set whether or not the restore worked, so the user only ever sees
                            // that the save failed.
                            error = "No se pudo guardar la configuración."
                        }
                    }
                }
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Second card for the fuel alert. Its switch saves on its own and does not depend on the
        // Save button above.
        MoneyLogFormCard(modifier = Modifier.padding(horizontal = 24.dp)) {
            Text(
                text = "Combustible",
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(modifier = Modifier.padding(vertical = 4.dp)) {
                Text(
                    text = strings.fuelAlertEnabledLabel,
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 12.dp, end = 8.dp)
                )
                // Updates the UI first, before anything is stored: the new value is shown right
                // away and the old one is kept for a revert. Here `it` is the switch's new Boolean
                // value; neither runCatching nor withContext gives their block an `it`.
                Switch(
                    checked = fuelAlertEnabled,
                    onCheckedChange = {
                        val previous = fuelAlertEnabled
                        fuelAlertEnabled = it
                        error = null
                        scope.launch {
                            runCatching {
                                withContext(Dispatchers.IO) {
                                    repository.setFuelAlert(userId, it)
                                }
                            }.onSuccess {
                                try {
                                    ReminderScheduler.schedule(context, userId)
                                } catch (rescheduleError: CancellationException) {
                                    throw rescheduleError
                                } catch (rescheduleError: Exception) {
                                    // Unlike the main save, a scheduling failure here is shown to
                                    // the user together with the exception message, and the switch
                                    // keeps its new value because the write itself succeeded.
                                    error = "Ajuste guardado, pero no se pudo programar la revisión: ${rescheduleError.message}"
                                }
                            }.onFailure { exception ->
                                Log.e("MoneyLog", "No se pudo guardar el aviso de combustible", LogSafe.of(exception))
                                // Puts the switch back to the value it had before the toggle,
                                // since the repository did not store the new one.
                                fuelAlertEnabled = previous
                                error = "No se pudo guardar el aviso de combustible: ${exception.message}"
                            }
                        }
                    }
                )
            }
            Text(
                text = strings.fuelAlertHelpLabel,
                style = MaterialTheme.typography.bodySmall
            )
            // Follows the local state, so the price card appears as soon as the switch is turned
            // on and goes away if the write fails and the switch is reverted.
            if (fuelAlertEnabled) {
                Spacer(modifier = Modifier.height(12.dp))
                FuelPriceCard(userId = userId)
            }
        }
    }
}
