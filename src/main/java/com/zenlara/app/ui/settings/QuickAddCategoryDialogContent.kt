package com.zenlara.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import com.zenlara.app.ui.theme.MoneyLogDanger
import kotlinx.coroutines.CoroutineScope

/**
 * Form of QuickAddCategoryDialog: name, spending priority, optional parent and default account,
 * then cancel or create. All state comes from the dialog.
 */
@Composable
internal fun ColumnScope.QuickAddCategoryDialogContent(
    parentOptions: List<Category>,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    name: MutableState<String>,
    categoryType: MutableState<String?>,
    existingCategories: MutableState<List<Category>>,
    parentCategoryId: MutableState<String?>,
    parentMenuExpanded: MutableState<Boolean>,
    accounts: MutableState<List<Account>>,
    defaultAccountId: MutableState<String?>,
    accountMenuExpanded: MutableState<Boolean>,
    creandoCuenta: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    repository: CategoryRepository,
    userId: String,
    onCreated: (Category) -> Unit,
    context: Context,
) {
    val save = remember {
        QuickAddCategoryDialogSaveAction(
            coroutineScope, saving, name, error, categoryType, repository, userId,
            onCreated, context, onDismiss, parentCategoryId, defaultAccountId,
        )
    }
    Text("Nueva categoría", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = { Text("Nombre") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    Text("Prioridad de gasto", style = MaterialTheme.typography.labelMedium)
    MoneyLogSegmentedControl(
        options = listOf("esencial" to "Esencial", "importante" to "Importante", "variable" to "Variable", "ocio" to "Ocio"),
        selected = categoryType.value,
        onSelect = { categoryType.value = it },
    )
    Spacer(Modifier.height(8.dp))
    Box {
        MoneyLogChipButton(
            text = existingCategories.value.firstOrNull { it.id == parentCategoryId.value }?.name ?: "Sin categoría padre",
            onClick = { parentMenuExpanded.value = true },
        )
        DropdownMenu(expanded = parentMenuExpanded.value, onDismissRequest = { parentMenuExpanded.value = false }) {
            DropdownMenuItem(
                text = { Text("Sin categoría padre") },
                onClick = { parentCategoryId.value = null; parentMenuExpanded.value = false },
            )
            parentOptions.forEach { parent ->
                DropdownMenuItem(
                    text = { Text(parent.name) },
                    onClick = { parentCategoryId.value = parent.id; parentMenuExpanded.value = false },
                )
            }
        }
    }
    Box {
        MoneyLogChipButton(
            text = accounts.value.firstOrNull { it.id == defaultAccountId.value }?.name ?: "Sin cuenta predeterminada",
            onClick = { accountMenuExpanded.value = true },
        )
        DropdownMenu(expanded = accountMenuExpanded.value, onDismissRequest = { accountMenuExpanded.value = false }) {
            QuickAddCategoryDialogAccountMenu(defaultAccountId, accountMenuExpanded, accounts, creandoCuenta)
        }
    }
    error.value?.let { Text(it, color = MoneyLogDanger) }
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        MoneyLogSecondaryButton(text = "Cancelar", onClick = onDismiss, modifier = Modifier.weight(1f))
        MoneyLogPrimaryButton(text = "Crear", onClick = { save() }, modifier = Modifier.weight(1f), enabled = !saving.value)
    }
}
