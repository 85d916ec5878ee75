/*
 * Adds a category for the user, flagged as fuel when `NombreDeCombustible.es` accepts the name. On
 * success it appends the name to the added list and clears the input; on failure it logs and shows
 * an error.
 */
package com.zenlara.app

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.fuel.NombreDeCombustible
import com.zenlara.app.logging.LogSafe
import java.util.concurrent.CancellationException

suspend fun saveCategory(
  repository: CategoryRepository,
  userId: String,
  trimmed: String,
  saving: MutableState<Boolean>,
  error: MutableState<String?>,
  added: MutableState<List<String>>,
  name: MutableState<String>,
) {
  // This is set just before the `try`, so the `finally` block is guaranteed to reset it to false.
  saving.value = true
  try {
    error.value = null
    val isFuel = NombreDeCombustible.es(trimmed)
    repository.add(userId = userId, name = trimmed, isFuel = isFuel)
    added.value = added.value + trimmed
    name.value = ""
  } catch (e: CancellationException) {
    // Cancellation is rethrown instead of being shown as an error message.
    throw e
  } catch (e: Exception) {
    Log.e("MoneyLog", "No se pudo agregar", LogSafe.of(e))
    error.value = "No se pudo agregar."
  } finally {
    saving.value = false
  }
}
