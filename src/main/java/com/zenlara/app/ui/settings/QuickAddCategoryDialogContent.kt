package com.zenlara.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.MoneyLogSecondaryButton
import com.zenlara.app.ui.components.MoneyLogSegmentedControl
import kotlinx.coroutines.CoroutineScope

/** El formulario del diálogo: nombre, prioridad, madre opcional y cuenta predeterminada. */
@Composable
internal fun QuickAddCategoryDialogContent(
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
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Nueva categoría")
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("Nombre") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        MoneyLogSegmentedControl(
            options = listOf("esencial" to "Esencial", "importante" to "Importante", "ocio" to "Ocio", "variable" to "Variable"),
            selected = categoryType.value,
            onSelect = { categoryType.value = it },
        )
        Box {
            MoneyLogChipButton(
                text = existingCategories.value.firstOrNull { it.id == parentCategoryId.value }?.name ?: "Sin madre",
                onClick = { parentMenuExpanded.value = true },
            )
            DropdownMenu(expanded = parentMenuExpanded.value, onDismissRequest = { parentMenuExpanded.value = false }) {
                DropdownMenuItem(
                    text = { Text("Sin madre") },
                    onClick = { parentCategoryId.value = null; parentMenuExpanded.value = false },
                )
                parentOptions.forEach { madre ->
                    DropdownMenuItem(
                        text = { Text(madre.name) },
                        onClick = { parentCategoryId.value = madre.id; parentMenuExpanded.value = false },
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
        error.value?.let { Text(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
            MoneyLogSecondaryButton(text = "Cancelar", onClick = onDismiss)
            MoneyLogPrimaryButton(
                text = if (saving.value) "Guardando…" else "Crear",
                enabled = !saving.value,
                onClick = QuickAddCategoryDialogSaveAction(
                    coroutineScope, saving, name, error, categoryType, repository, userId, onCreated,
                    context, onDismiss, parentCategoryId, defaultAccountId,
                )::invoke,
            )
        }
    }
}

/** El nombre de una cuenta en una sola línea, con un "+" delante si sirve para crearla. */
@Composable
internal fun CompactAccountBadge(name: String, showAddIcon: Boolean) {
    Text(if (showAddIcon) "+ $name" else name, maxLines = 1)
}
