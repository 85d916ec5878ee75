/*
 * Checks the typed amount and the chosen account before starting any work. It then launches a
 * coroutine that removes any existing vacation entry for the date, saves a new one and applies the
 * amount to that account's balance. Input errors return before the launch and only set errorState.
 * guardandoState stays true from the launch until the finally block. On success it toasts and then
 * calls onChanged and onDismiss. Any other exception is logged and leaves a retry message, with
 * the dialog still open.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.accounts.YaEnElSaldo
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GuardarVacacionesAction(
  private val scope: CoroutineScope,
  private val digitosState: MutableState<String>,
  private val errorState: MutableState<String?>,
  private val guardandoState: MutableState<Boolean>,
  private val expenseRepository: ExpenseRepository,
  private val userId: String,
  private val date: LocalDate,
  private val context: Context,
  private val onChanged: () -> Unit,
  private val onDismiss: () -> Unit,
  private val existenteState: MutableState<Expense?>,
  private val cuentaIdState: MutableState<String?>,
  private val cubreState: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    val d = MoneyLogAmountFormat.toDoubleOrNull(digitosState.value)
    // Both an unparseable text (null) and an amount of 0.0 or less stop here, without setting
    // guardandoState.
    if (d == null || d <= 0.0) {
      errorState.value = "Ingresa un monto válido."
      return
    }
    // With no account chosen, nothing is saved, because the balance update needs a target account.
    val cuenta = cuentaIdState.value ?: run {
      errorState.value = "Elige a qué cuenta entró el pago."
      return
    }
    guardandoState.value = true
    scope.launch {
      try {
        // The old entry is removed before the save. If the save fails after this, the date has
        // neither the old entry nor the new one.
        borrarExistente(userId, date, existenteState, expenseRepository)
        // The date is stored as local midnight in the device's default time zone, so the saved
        // instant depends on that zone.
        val instant = date
          .atStartOfDay(ZoneId.systemDefault())
          .toInstant()
        expenseRepository.saveVacaciones(
          userId,
          d,
          instant,
          cuenta,
          cubreState.value
        )
        YaEnElSaldo.aplicar(
          AccountRepository(),
          userId,
          cuenta,
          date,
          d
        )
        MoneyLogToast.saved(context)
        onChanged()
        onDismiss()
      } catch (e: CancellationException) {
        // Lets cancellation propagate rather than showing the network error message.
        throw e
      } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo guardar vacaciones", LogSafe.of(e))
        errorState.value =
          "No se pudo guardar. Revisa la señal e inténtalo de nuevo."
      } finally {
        // Runs in finally, so the saving flag clears on success, on failure and on cancellation
        // alike.
        guardandoState.value = false
      }
    }
  }
}
