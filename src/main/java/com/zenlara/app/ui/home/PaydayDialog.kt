package com.zenlara.app.ui.home

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zenlara.app.data.model.PaydayChecklistItem
import com.zenlara.app.data.repository.InformalDebtRepository
import com.zenlara.app.data.repository.LoanRepository
import com.zenlara.app.data.repository.PaydayChecklistRepository
import com.zenlara.app.data.repository.RecurringExpenseRepository
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.payday.ChecklistCandidate
import com.zenlara.app.payday.PaydayChecklistGenerator
import com.zenlara.app.ui.components.MoneyLogAmountField
import com.zenlara.app.ui.components.ToastOnError
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Lista del día de pago: reparte el pago entre cobros recurrentes, préstamos, deudas y ahorro.
 * La lista se guarda por día de pago; la primera vez se genera de lo pendiente.
 */
@Composable
fun PaydayDialog(
    userId: String,
    day: LocalDate,
    onDismiss: () -> Unit,
    onAddRecurring: () -> Unit,
    onAddExpense: (LocalDate) -> Unit,
    onChanged: () -> Unit,
) {
    val checklistRepository = remember { PaydayChecklistRepository() }
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<PaydayChecklistItem>>(emptyList()) }
    val itemNames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val cuentaDelPago = remember { mutableStateOf<String?>(null) }
    val pagoDigitos = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    ToastOnError(error.value)

    LaunchedEffect(userId, day) {
        try {
            // Lo que vence desde este pago hasta el siguiente (dos pagos al mes).
            val hasta = day.plusDays(14)
            val candidatos = RecurringExpenseRepository().getAll(userId)
                .filter { r -> r.active && r.id != null && (0L..14L).any { day.plusDays(it).dayOfMonth == r.dayOfMonth } }
                .map { ChecklistCandidate("recurring", it.id!!, it.name, it.amount) } +
                LoanRepository().getAll(userId)
                    .filter { it.status == "active" && it.id != null && !it.payrollDeducted && (it.paymentAmount ?: 0.0) > 0.0 }
                    .map { ChecklistCandidate("loan", it.id!!, it.name, it.paymentAmount!! / 2) } +
                PaydayChecklistGenerator.debtItems(InformalDebtRepository().getAll(userId), emptyMap(), 2.0, hasta)
            itemNames.value = candidatos.associate { it.itemRefId to it.name }
            var guardados = checklistRepository.getForPayday(userId, day.toString())
            if (guardados.isEmpty() && candidatos.isNotEmpty()) {
                checklistRepository.insertAll(candidatos.map {
                    PaydayChecklistItem(userId = userId, paydayDate = day.toString(), itemType = it.itemType,
                        itemRefId = it.itemRefId, amount = it.amount, sugerido = it.amount)
                })
                guardados = checklistRepository.getForPayday(userId, day.toString())
            }
            items.value = guardados
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo cargar la lista del pago", LogSafe.of(e))
            error.value = "No se pudo cargar la lista del pago."
        }
    }

    val pago = MoneyLogAmountFormat.toDoubleOrNull(pagoDigitos.value) ?: 0.0
    val asignado = items.value.sumOf { it.amount }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Día de pago · $day") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                MoneyLogAmountField(value = pagoDigitos.value, onValueChange = { pagoDigitos.value = it }, label = "Monto del pago")
                items.value.forEach { item ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = item.checked, onCheckedChange = { marcado ->
                            scope.launch {
                                toggleChecklistItem(item, marcado, userId, checklistRepository, cuentaDelPago, itemNames, items, error)
                                onChanged()
                            }
                        })
                        Text(itemNames.value[item.itemRefId] ?: item.itemType, Modifier.weight(1f))
                        Text(MoneyFormat.signed(item.amount))
                    }
                }
                if (items.value.isEmpty()) Text("Nada pendiente para este pago.")
                Text("Repartido ${MoneyFormat.signed(asignado)} · Queda ${MoneyFormat.signed(pago - asignado)}",
                    style = MaterialTheme.typography.titleSmall)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        dismissButton = {
            Row {
                TextButton(onClick = onAddRecurring) { Text("+ Recurrente") }
                TextButton(onClick = { onAddExpense(day) }) { Text("+ Gasto") }
            }
        },
    )
}
