/*
 * Deletes the vacation entry held for one user and date inside a coroutine on the given scope. On
 * success it shows a deletion toast, then calls onChanged before onDismiss. On failure it logs the
 * error and writes a message to errorState, and the dialog is not dismissed.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class BorrarVacacionesAction(
  private val scope: CoroutineScope,
  private val context: Context,
  private val onChanged: () -> Unit,
  private val onDismiss: () -> Unit,
  private val userId: String,
  private val date: LocalDate,
  private val existenteState: MutableState<Expense?>,
  private val expenseRepository: ExpenseRepository,
  private val errorState: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      try {
        borrarExistente(userId, date, existenteState, expenseRepository)
        MoneyLogToast.deleted(context)
        onChanged()
        onDismiss()
      } catch (e: CancellationException) {
        // Rethrown so that cancelling the scope ends the coroutine instead of being reported as a
        // failed delete.
        throw e
      } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo borrar vacaciones", LogSafe.of(e))
        errorState.value = "No se pudo borrar."
      }
    }
  }
}
