/*
 * Validates the quick-add category form and saves it in a coroutine, reporting back through the
 * shared MutableState fields. invoke() checks the saving flag, then the trimmed name, then the
 * category type, and stops at the first failure with a message in error. On success it passes the
 * current parent and default account to repository.add, then calls onCreated, shows a toast and
 * calls onDismiss, in that order.
 */
package com.zenlara.app.ui.settings

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogToast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class QuickAddCategoryDialogSaveAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val categoryType: MutableState<String?>,
    private val repository: CategoryRepository,
    private val userId: String,
    private val onCreated: (Category) -> Unit,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val parentCategoryId: MutableState<String?>,
    private val defaultAccountId: MutableState<String?>
) {
    operator fun invoke() {
        // Ignores the call while saving is true, so a running save is not started again.
        if (saving.value) return
        // For example "  Food " is saved as "Food", and "   " fails the blank check.
        val n = name.value.trim()
        if (n.isBlank()) {
            error.value = "Escribe un nombre."
            return
        }
        val tipo = categoryType.value
        if (tipo == null) {
            error.value = "Elige una prioridad de gasto."
            return
        }
        scope.launch {
            saving.value = true
            try {
                error.value = null
                val created = repository.add(
                    userId = userId,
                    name = n,
                    categoryType = tipo,
                    parentCategoryId = parentCategoryId.value,
                    defaultAccountId = defaultAccountId.value
                )
                onCreated(created)
                MoneyLogToast.saved(context)
                onDismiss()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Log.e("MoneyLog", "No se pudo crear la categoría", LogSafe.of(exception))
                error.value = "No se pudo crear la categoría."
            } finally {
                saving.value = false
            }
        }
    }
}
