/*
 * Shows a dialog for creating a category and keeps all of its form state here, in remembered
 * Compose state that QuickAddCategoryDialogContent reads and writes. When the dialog first
 * appears, it loads the user's categories and visible accounts once. A load error is shown through
 * ToastOnError. A second dialog can create an account, which is then added to the list and picked
 * as the default.
 */
package com.zenlara.app.ui.settings

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.QuickAddAccountDialog
import com.zenlara.app.ui.components.ToastOnError
import java.util.concurrent.CancellationException

@Composable
fun QuickAddCategoryDialog(
    userId: String,
    onDismiss: () -> Unit,
    onCreated: (Category) -> Unit,
) {
    val context = LocalContext.current
    val repository = remember { CategoryRepository() }
    val accountRepository = remember { AccountRepository() }
    val coroutineScope = rememberCoroutineScope()
    val existingCategories = remember { mutableStateOf<List<Category>>(emptyList()) }
    val accounts = remember { mutableStateOf<List<Account>>(emptyList()) }
    val name = remember { mutableStateOf("") }
    val categoryType = remember { mutableStateOf<String?>(null) }
    val parentCategoryId = remember { mutableStateOf<String?>(null) }
    val parentMenuExpanded = remember { mutableStateOf(false) }
    val defaultAccountId = remember { mutableStateOf<String?>(null) }
    val accountMenuExpanded = remember { mutableStateOf(false) }
    val creandoCuenta = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    ToastOnError(error.value)

    // Keyed on Unit, so the load runs once each time the dialog enters composition and not on
    // recomposition; if getAll throws, accounts stays empty too.
    LaunchedEffect(Unit) {
        try {
            existingCategories.value = repository.getAll(userId)
            accounts.value = accountRepository.getAllVisible()
        } catch (e: CancellationException) {
            // Rethrown so that leaving composition cancels the load quietly instead of showing a
            // load error.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar las categorías", LogSafe.of(e))
            error.value = "No se pudieron cargar las categorías."
        }
    }

    // Only top-level categories can be picked as a parent
    val parentOptions = existingCategories.value.filter { it.parentCategoryId == null }

    Dialog(onDismissRequest = onDismiss) {
        MoneyLogFormCard {
            // The state holders are passed in, not their current values, so the content can change
            // name, saving, error and the rest, and those changes reach this function.
            QuickAddCategoryDialogContent(parentOptions, onDismiss, error, name, categoryType, existingCategories, parentCategoryId, parentMenuExpanded, accounts, defaultAccountId, accountMenuExpanded, creandoCuenta, saving, coroutineScope, repository, userId, onCreated, context)
        }
    }

    if (creandoCuenta.value) {
        // A new account is added to the loaded list instead of reloading it, so it can be picked
        // at once, and its id becomes the default; dismissing only closes this dialog.
        QuickAddAccountDialog(
            userId = userId,
            onDismiss = { creandoCuenta.value = false },
            onCreated = {
                creandoCuenta.value = false
                accounts.value = accounts.value + it
                defaultAccountId.value = it.id
            },
        )
    }
}
