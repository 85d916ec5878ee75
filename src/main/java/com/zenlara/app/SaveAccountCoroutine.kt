/*
 * Builds an `Account` from the form's Compose states, stores it through the repository, then
 * records the name and clears the form. On failure it logs the exception and shows an error
 * message. The saving flag is reset to false whether the save succeeds or fails.
 */
package com.zenlara.app

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.logging.LogSafe
import java.util.concurrent.CancellationException

suspend fun saveAccount(
  repository: AccountRepository,
  userId: String,
  balance: Double,
  error: MutableState<String?>,
  name: MutableState<String>,
  isCredit: MutableState<Boolean>,
  diaDeCorte: MutableState<Int?>,
  diaDePago: MutableState<Int?>,
  added: MutableState<List<String>>,
  balanceDigits: MutableState<String>,
  saving: MutableState<Boolean>,
) {
  try {
    error.value = null
    val trimmedName = name.value.trim()
    // Credit accounts store the balance negated, so 500.0 becomes -500.0. The cut-off and payment
    // days are kept only for credit accounts; the `...Day` fields become 1 only when that day is
    // set.
    val baseAccount = Account(
      userId = userId,
      name = trimmedName,
      type = if (isCredit.value) "credit" else "savings",
      balance = if (isCredit.value) -balance else balance,
      creditDiaDeCorte = if (isCredit.value) diaDeCorte.value else null,
      creditDiaDePago = if (isCredit.value) diaDePago.value else null,
      creditHasDiaCorte = isCredit.value && diaDeCorte.value != null,
      creditDiaCorteDay = if (isCredit.value && diaDeCorte.value != null) 1 else null,
      creditHasDiaPago = isCredit.value && diaDePago.value != null,
      creditDiaPagoDay = if (isCredit.value && diaDePago.value != null) 1 else null,
    )

    repository.add(baseAccount)

    // This runs only after `add` returns, so a failed save leaves the form filled in.
    added.value = added.value + name.value.trim()
    name.value = ""
    balanceDigits.value = ""
    isCredit.value = false
    diaDeCorte.value = null
    diaDePago.value = null
  } catch (e: CancellationException) {
    // Cancellation is rethrown so that it is not reported as a save error.
    throw e
  } catch (e: Exception) {
    Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(e))
    error.value = "No se pudo guardar."
  } finally {
    saving.value = false
  }
}
